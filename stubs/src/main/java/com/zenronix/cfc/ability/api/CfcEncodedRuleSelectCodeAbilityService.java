package com.zenronix.cfc.ability.api;

import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcEncodedRuleSelectCodeAbilityService {

    CfcEncodedRuleSelectCodeAbilityRspBo selectEncodedRuleDetail(CfcEncodedRuleSelectCodeAbilityReqBo reqBo);
}
