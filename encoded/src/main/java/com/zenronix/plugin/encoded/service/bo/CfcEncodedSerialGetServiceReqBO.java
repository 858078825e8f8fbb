/*
 * Holds a request for serial numbers under an encoding rule: the owning center and rule code, the
 * relation context, the replacement rules and values, and how many numbers to fetch. It also
 * carries organization, buyer, contract and material fields. Lombok @Data generates the accessors,
 * equals/hashCode and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CfcEncodedSerialGetServiceReqBO implements Serializable {

    private static final long serialVersionUID = -3985352822273576168L;
    /* 归属中心 */
    private String center;
    /* 编码规则代码 */
    private String encodedRuleCode;
    /*组织类型*/
    private String orgType;
    /* 关联类型 */
    private String relType;
    /* 关联ID */
    private String relId;
    private String extendFlag;
    /*编码规则替换规则*/
    private JSONObject replaceJson;
    /*编码规则递增规则值*/
    private List<String> replaceValue;
    /*获取序列号数量*/
    private Integer num;
    private Long orgId;
    private Long companyId;

    private String buyerCode;
    private String buyerNo;
    /**
     * @Description:入库单据类型
     */
    private Integer orderType;
    /**
     * @Description:供方id
     */
    private Long supplierNo;
    /**
     * @Description:合同类型
     */
    private String contractType;

    private String contractClass;

    private String memId;

    /**
     * @Description:部门树
     */
    private String orgTreePath;

    /**
     * This is a wrapper Boolean, so unlike the primitive replaceValueFlag it stays null when not
     * set.
     */
    private Boolean orgCheckFlag;

    private String materialCatalog;
    private String contractCodeDiffBuyerFlag;

    /*是否需要转换编码规则对应的数据值，默认为true*/
    private boolean replaceValueFlag=true;
    private Integer isCheckCall;
}
