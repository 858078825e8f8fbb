package com.zenronix.cfc.ability.bo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CfcEncodedRuleCheckExtAbilityRspBO extends CfcRspBaseBO {

    private static final long serialVersionUID = 1L;

    private Boolean ifExist;
}
