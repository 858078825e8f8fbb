/*
 * Row of a serial record, with Lombok generating getters, setters, equals and hashCode over all
 * fields. Its effType, effFlag and relType fields are strings, matching the string codes in
 * CfcEncodedPluginCommonConstant. Note that encodedSerialValue is a Long while the mapper's num
 * parameter is an Integer.
 */
package com.zenronix.plugin.encoded.dao.po;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedSerialPO implements Serializable {

    private static final long serialVersionUID = -2905453696043438679L;

    /**
     * 主键
     */
    private Long id;
    
    /**
     * 编码中心
     */
    private String center;
    
    /**
     * 编码规则编码
     */
    private String encodedRuleCode;
    
    /**
     * 编码规则类别
     */
    private String encodedRuleClass;
    
    /**
     * 机构类型
     */
    private String orgType;
    
    /**
     * 分词前缀
     */
    private String encodedSerialPrefix;
    
    /**
     * 分词位数
     */
    private Integer encodedSerialDigit;
    
    /**
     * 当前分词值
     */
    private Long encodedSerialValue;
    
    /**
     * 分词日期线程
     */
    private String effDate;

    /**
     * 分词（日期）有效性
     */
    private String effType;

    /**
     * 分词（线程）有效性
     */
    private String effFlag;

    /**
     * 归属关系类型
     */
    private String relType;

    /**
     * 归属关系ID
     */
    private String relId; 
    
}
