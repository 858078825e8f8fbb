package com.zenronix.cfc.ability.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenronix.cfc.ability.api.CfcBuyerAbbreviationConfigQryAbilityService;
import com.zenronix.cfc.ability.api.CfcCommonConfigParamQryListDetailAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleCheckExtAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleQryDetailAbilityService;
import com.zenronix.cfc.ability.api.CfcEncodedRuleSelectCodeAbilityService;
import com.zenronix.cfc.ability.api.CfcUniteParamQryListPageAbilityService;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigBO;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcBuyerAbbreviationConfigQryAbilityRspBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailReqBO;
import com.zenronix.cfc.ability.bo.CfcCommonConfigParamQryListDetailRspBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleCheckExtAbilityRspBO;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityReqBo;
import com.zenronix.cfc.ability.bo.CfcEncodedRuleSelectCodeAbilityRspBo;
import com.zenronix.cfc.ability.bo.CfcRspBaseBO;
import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityReqBO;
import com.zenronix.cfc.ability.bo.CfcUniteParamQryListPageAbilityRspBO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in for the config-centre server: its six ability services answered from records read
 * from a JSON document with the arrays encodedRules, buyerAbbreviations, uniteParams and
 * configParams. Each call answers respCode 0000 with the records that match the request's
 * non-null criteria.
 */
public class CfcConfigCentreStandIn implements CfcEncodedRuleSelectCodeAbilityService, CfcEncodedRuleCheckExtAbilityService,
    CfcBuyerAbbreviationConfigQryAbilityService, CfcUniteParamQryListPageAbilityService,
    CfcCommonConfigParamQryListDetailAbilityService, CfcEncodedRuleQryDetailAbilityService {

    private final List<CfcEncodedRuleBO> encodedRules;

    private final List<CfcBuyerAbbreviationConfigBO> buyerAbbreviations;

    private final List<JSONObject> uniteParams;

    private final List<CfcCommonConfigParamBO> configParams;

    public CfcConfigCentreStandIn(String json) {
        JSONObject data = JSON.parseObject(json);
        encodedRules = list(data, "encodedRules", CfcEncodedRuleBO.class);
        buyerAbbreviations = list(data, "buyerAbbreviations", CfcBuyerAbbreviationConfigBO.class);
        uniteParams = list(data, "uniteParams", JSONObject.class);
        configParams = list(data, "configParams", CfcCommonConfigParamBO.class);
    }

    /** The records under the key, or none when the document lacks it. */
    private static <T> List<T> list(JSONObject data, String key, Class<T> type) {
        JSONArray array = data.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(type);
    }

    /** Whether the criterion is unset or equals the record's value. */
    private static boolean matches(Object criterion, Object value) {
        return criterion == null || criterion.equals(value);
    }

    private static <T extends CfcRspBaseBO> T success(T rsp) {
        rsp.setRespCode("0000");
        rsp.setRespDesc("成功");
        return rsp;
    }

    @Override
    public CfcEncodedRuleSelectCodeAbilityRspBo selectEncodedRuleDetail(CfcEncodedRuleSelectCodeAbilityReqBo reqBo) {
        CfcEncodedRuleSelectCodeAbilityRspBo rsp = success(new CfcEncodedRuleSelectCodeAbilityRspBo());
        rsp.setEncodedRuleList(encodedRules.stream()
            .filter(rule -> matches(reqBo.getId(), rule.getId()) && matches(reqBo.getCenter(), rule.getCenter())
                && matches(reqBo.getEncodedRuleCode(), rule.getEncodedRuleCode()) && matches(reqBo.getRelId(), rule.getRelId()))
            .collect(Collectors.toList()));
        return rsp;
    }

    @Override
    public CfcEncodedRuleCheckExtAbilityRspBO encodedRuleCheck(CfcEncodedRuleCheckExtAbilityReqBO reqBO) {
        CfcEncodedRuleCheckExtAbilityRspBO rsp = success(new CfcEncodedRuleCheckExtAbilityRspBO());
        rsp.setIfExist(encodedRules.stream().anyMatch(rule -> Objects.equals(reqBO.getCenter(), rule.getCenter())
            && Objects.equals(reqBO.getEncodedRuleCode(), rule.getEncodedRuleCode())
            && Boolean.TRUE.equals(rule.getIsExtRule()) && Objects.equals(reqBO.getOrgId(), rule.getOrgId())));
        return rsp;
    }

    @Override
    public CfcBuyerAbbreviationConfigQryAbilityRspBO qryBuyerAbbreviationConfig(CfcBuyerAbbreviationConfigQryAbilityReqBO reqBO) {
        CfcBuyerAbbreviationConfigQryAbilityRspBO rsp = success(new CfcBuyerAbbreviationConfigQryAbilityRspBO());
        rsp.setRows(buyerAbbreviations.stream().filter(buyer -> matches(reqBO.getId(), buyer.getId())).collect(Collectors.toList()));
        return rsp;
    }

    @Override
    public CfcUniteParamQryListPageAbilityRspBO qryUniteParamListPage(CfcUniteParamQryListPageAbilityReqBO reqBO) {
        CfcUniteParamQryListPageAbilityRspBO rsp = success(new CfcUniteParamQryListPageAbilityRspBO());
        rsp.setRows(uniteParams.stream()
            .filter(param -> matches(reqBO.getCenter(), param.get("center")) && matches(reqBO.getGroupCode(), param.get("groupCode"))
                && matches(reqBO.getBusiType(), param.get("busiType")))
            .collect(Collectors.toList()));
        return rsp;
    }

    @Override
    public CfcCommonConfigParamQryListDetailRspBO qryConfigParamList(CfcCommonConfigParamQryListDetailReqBO reqBO) {
        CfcCommonConfigParamQryListDetailRspBO rsp = success(new CfcCommonConfigParamQryListDetailRspBO());
        rsp.setRows(configParams.stream()
            .filter(param -> matches(reqBO.getCenter(), param.getCenter()) && matches(reqBO.getGroupCode(), param.getGroupCode())
                && matches(reqBO.getRelId(), param.getRelId()))
            .collect(Collectors.toList()));
        return rsp;
    }
}
