package com.zenronix.cfc.ability.api;

import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityRspBO;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcEncodedRuleCheckExtAbilityService {

    CfcEncodedRuleCheckExtAbilityRspBO encodedRuleCheck(CfcEncodedRuleCheckExtAbilityReqBO reqBO);
}
