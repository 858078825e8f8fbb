/*
 * Maps numeric supplier IDs to short letter codes; getInstance returns the code of the first
 * constant, in declaration order, whose ID equals the argument, or null if none does.
 */
package com.zenronix.plugin.encoded.constant;

/**
 * 供货单位常量
 */
public enum CfcEncodedSupplierEnum {
    XY(100060L,"XY"),
    JD(100055L,"JD"),
    ZKX(100058L, "ZK"),
    GAJ(100056L, "GA"),
    DL(100059L, "DL"),
    SN(100057L, "SN"),
    JD1(202200511L, "JD"),
    SN1(202200512L, "SN"),
    ST(437922L, "ST"),
    OF(398173L, "OF"),
    XF(437456L, "XF"),
    CG(428806L, "CG"),
    XXY(20230900720L, "XXY"),
    XXXY(1155871104636579840L, "XXXY");


    CfcEncodedSupplierEnum(Long code, String codeDesc){
        this.code = code;
        this.codeDesc = codeDesc;
    }
    private Long code;
    private String codeDesc;

    public Long getCode() {
        return code;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public static String getInstance(Long code) {
        for(CfcEncodedSupplierEnum cfcEncodedSupplierEnum : values()) {
            // equals is called on the argument, so a null code throws NullPointerException; JD and
            // JD1 share "JD" and SN and SN1 share "SN", so a letter code does not identify a
            // single ID.
            if(code.equals(cfcEncodedSupplierEnum.getCode())) {
                return cfcEncodedSupplierEnum.getCodeDesc();
            }
        }
        return null;
    }
}
