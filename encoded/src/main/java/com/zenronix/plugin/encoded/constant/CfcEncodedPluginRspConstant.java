/*
 * Pairs of response code and text: "0000" with its success text, "8888" with its failure text.
 */
package com.zenronix.plugin.encoded.constant;

public class CfcEncodedPluginRspConstant {

    public static final String RESP_CODE_SUCCESS = "0000";

    public static final String RESP_DESC_SUCCESS = "成功";

    public static final String RESP_CODE_ERROR = "8888";

    public static final String RESP_DESC_ERROR = "失败";

}
