/*
 * Unchecked business exception carrying a message code. Each constructor also stores the new
 * instance in a thread-local, so later code on the same thread can fetch the latest one.
 */
package com.zenronix.plugin.encoded.exception;

/**
 * 自定义异常
 */
public class CfcEncodedPluginBusinessException extends RuntimeException {

    /**
     * Each constructor overwrites this with the new instance; the shown code never removes it.
     */
    public static final ThreadLocal<CfcEncodedPluginBusinessException> MQ_THREAD_EXCEPTION = new ThreadLocal<>();

    /**
     * 异常编码
     */
    private String msgCode;
    /**
     * 用户输入的提示信息
     */
    private String[] args;

    public String getMsgCode() {
        return msgCode;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * Returns the msg text given to the constructor.
     */
    public String getMsgInfo() {
        return this.getMessage();
    }

    /**
     * serialVersionUID
     **/
    private static final long serialVersionUID = -1814155355569144196L;

    /**
     * args stays null here; only the constructor that takes a cause fills it.
     */
    public CfcEncodedPluginBusinessException(String msgId, String msg) {
        super(msg);
        this.msgCode = msgId;
        MQ_THREAD_EXCEPTION.set(this);
    }

    public CfcEncodedPluginBusinessException(String msgId, String msg, Throwable e) {
        super(msg, e);
        this.args = new String[1];
        this.args[0] = msg;
        this.msgCode = msgId;
        MQ_THREAD_EXCEPTION.set(this);
    }

}
