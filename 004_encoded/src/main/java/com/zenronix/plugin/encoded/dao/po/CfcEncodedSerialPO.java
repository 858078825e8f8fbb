/*
 * Maps one encoded-serial rule row, keyed by center, rule code and tenant. It keeps the code
 * prefix, the number of serial digits and the running serial value for the period held in effDate,
 * plus validity and related-subject fields.
 */
package com.zenronix.plugin.encoded.dao.po;

import lombok.Data;

import java.io.Serializable;

@Data
public class CfcEncodedSerialPO implements Serializable {

    private static final long serialVersionUID = -2905453696043438679L;

    /**
     * 主键标识
     */
    private Long id;

    /**
     * 所属编码区域
     */
    private String center;

    /**
     * 编码规则编码
     */
    private String encodedRuleCode;

    /**
     * 编码规则类型
     */
    private String encodedRuleClass;

    /**
     * 编码归属组织
     */
    private String orgType;

    /**
     * 编码前缀
     */
    private String encodedSerialPrefix;

    /**
     * 流水位数
     */
    private Integer encodedSerialDigit;

    /**
     * 流水号当月当前值
     */
    private Long encodedSerialValue;

    /**
     * 当月
     */
    private String effDate;

    /**
     * 生效类型
     */
    private String effType;

    /**
     * 有效标识
     */
    private String effFlag;

    /**
     * 关联主体类型
     */
    private String relType;

    /**
     * 关联主体标识
     */
    private String relId;

    /**
     * 租户标识
     */
    private Long sysTenantId;

}
