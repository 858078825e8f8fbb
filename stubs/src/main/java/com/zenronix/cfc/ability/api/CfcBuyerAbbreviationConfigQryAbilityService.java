package com.zenronix.cfc.ability.api;

import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityRspBO;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcBuyerAbbreviationConfigQryAbilityService {

    CfcBuyerAbbreviationConfigQryAbilityRspBO qryBuyerAbbreviationConfig(CfcBuyerAbbreviationConfigQryAbilityReqBO reqBO);
}
