package com.zenronix.cfc.ability.bo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CfcBuyerAbbreviationConfigQryAbilityRspBO extends CfcRspBaseBO {

    private static final long serialVersionUID = 1L;

    private List<CfcBuyerAbbreviationConfigBO> rows;
}
