/*
 * Holds one serial-generation row: for a serial and tenant, the base value already set under a
 * given prefix. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.zenronix.plugin.encoded.dao.po;

import lombok.Data;

import java.io.Serializable;

@Data
public class CfcEncodedSerialGeneratePO implements Serializable {

    private static final long serialVersionUID = 8302572009903075873L;

    /**
     * 主键标识
     */
    private Long id;

    /**
     * 编码信息标识
     */
    private Long serialId;

    /**
     * 生成基数前缀
     */
    private String generatePrefix;

    /**
     * 已经设置的基数
     */
    private Integer generateValue;

    /**
     * 租户标识
     */
    private Long sysTenantId;

}
