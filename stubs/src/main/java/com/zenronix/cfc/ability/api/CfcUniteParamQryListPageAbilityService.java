package com.zenronix.cfc.ability.api;

import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityRspBO;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcUniteParamQryListPageAbilityService {

    CfcUniteParamQryListPageAbilityRspBO qryUniteParamListPage(CfcUniteParamQryListPageAbilityReqBO reqBO);
}
