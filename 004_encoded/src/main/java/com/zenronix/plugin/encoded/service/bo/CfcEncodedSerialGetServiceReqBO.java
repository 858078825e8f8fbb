/*
 * Holds a request for serial numbers under an encoding rule. It names the center, the rule code,
 * the organisation type and related object, and replacement values as a JSON object or a string
 * list. It also gives how many numbers are wanted and the tenant's ID and name.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 编码获取流水号服务请求BO
 */
@Data
public class CfcEncodedSerialGetServiceReqBO implements Serializable {
    private static final long serialVersionUID = -3985352822273576168L;

    /**
     * 中心名（中心隔离）
     */
    private String center;
    /**
     * 编码规则编码
     */
    private String encodedRuleCode;

    /**
     * 组织分类
     */
    private String orgType;

    /**
     * 对象类型
     */
    private String relType;
    /**
     * 对象ID
     */
    private String relId;


    /**
     * 扩展字段
     */
    private String extendFlag;

    /**
     * 替换的字段
     */
    private JSONObject replaceJson;

    /**
     * 替换的字段
     */
    private List<String> replaceValue;
    /**
     * 流水号个数
     */
    private Integer num;

    /**
     * 系统租户ID
     */
    private Long sysTenantId;

    /**
     * 系统租户名称
     */
    private String sysTenantName;
}
