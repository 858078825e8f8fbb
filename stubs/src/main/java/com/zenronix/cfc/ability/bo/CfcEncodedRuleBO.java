package com.zenronix.cfc.ability.bo;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
@Data
public class CfcEncodedRuleBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String center;

    private String encodedRuleCode;

    private String encodedSerialPrefix;

    /** The prefix as the config centre resolved it for the plugin. */
    private String replaceEncodedSerialPrefix;

    private Integer encodedSerialDigit;

    private String effType;

    private String relType;

    private String relId;

    private String encodedRuleMethod;

    /** Whether the rule is an ext rule of the org in orgId. */
    private Boolean isExtRule;

    private Long orgId;
}
