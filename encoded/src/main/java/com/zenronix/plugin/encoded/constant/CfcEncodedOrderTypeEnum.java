/*
 * Maps each integer order-type code to a short letter code; getInstance walks values() in
 * declaration order and returns the letter code of the first constant whose code equals the
 * argument.
 */
package com.zenronix.plugin.encoded.constant;

/**
 * 云超协议单据类型
 */
public enum CfcEncodedOrderTypeEnum {
    AGR(1,"BZ"), //协议
    ECM(2,"ZY"), //直用
    NO_AGR(3,"YG"), //非协议
    BENEFIT(4,"NC"), //福利
    SELF_PUR(5, "ZX")//自行采购
    ;
    CfcEncodedOrderTypeEnum(Integer code, String codeDesc){
        this.code = code;
        this.codeDesc = codeDesc;
    }
    private Integer code;
    private String codeDesc;

    public Integer getCode() {
        return code;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public static String getInstance(Integer code) {
        for(CfcEncodedOrderTypeEnum cfcEncodedOrderTypeEnum : values()) {
            if(cfcEncodedOrderTypeEnum.getCode().equals(code)) {
                return cfcEncodedOrderTypeEnum.getCodeDesc();
            }
        }
        // Reached for an unmatched or null code, since Integer.equals(null) is false.
        return null;
    }
}
