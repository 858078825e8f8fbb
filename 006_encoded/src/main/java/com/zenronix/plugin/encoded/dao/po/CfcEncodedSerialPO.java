/*
 * Serializable record of one encoded serial's settings and current value, with Lombok generating
 * getters, setters, equals, hashCode and toString.
 */
package com.zenronix.plugin.encoded.dao.po;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedSerialPO implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = -2905453696043438679L;
    private Long id;
    private String center;
    private String encodedRuleCode;
    private String encodedRuleClass;
    private String orgType;
    private String encodedSerialPrefix;
    private Integer encodedSerialDigit;
    private String encodedSerialValue;
    private String effDate;
    private String effType;
    private String effFlag;
    private String relType;
    private String relId;
}
