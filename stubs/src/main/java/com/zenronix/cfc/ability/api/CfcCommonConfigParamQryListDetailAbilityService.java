package com.zenronix.cfc.ability.api;

import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailReqBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailRspBO;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcCommonConfigParamQryListDetailAbilityService {

    CfcCommonConfigParamQryListDetailRspBO qryConfigParamList(CfcCommonConfigParamQryListDetailReqBO reqBO);
}
