package com.zenronix.plugin.encoded.service.bo;

import com.alibaba.fastjson.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * 编码公共服务入参
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class CfcEncodedSerialGetServiceReqBO implements Serializable {

    /**
     * Changing this value stops earlier serialized instances from being read back. Lombok builds
     * equals, hashCode and toString over every field, including replaceJson and replaceValue. num
     * is a boxed Integer and can be null.
     */
    private static final long serialVersionUID = -3985352822273576168L;
    /**
     * 部署模式
     */
    private String center;



    /**
     * 编码类型 与CPCN_CFC_ENCODE_RULE表ID字段关联
     */
    private String encodedRuleCode;

    /**
     * 组织类型
     */
    private String orgType;



    /**
     * 关联类型 与编码规则表中的规则名称字段相关联
     */
    private String relType;

    /**
     * 关联ID 根据关联的业务不同，填写不同的业务ID，如订单ID，合同ID等
     */
    private String relId;

    /**
     * 扩展标识 二次编号的时候，填写sale_order_no的最后6位不等数字，比如HW2021041213313186573，填写13313186573
     */
    private String extendFlag;

    /**
     * json数据 替换编码中的字符 1.固定值 W 2.年月 1YM 年月日 1YMD 3.组织编码 XZ 3.订单项数量 XQ 4.渠道\"CS\": 转换CP 5.包周期 \"BZQ\": 转换3L 6.合同类型 \"HTLX\": 转换PT,PS,LW, 二次编号 替换HW
     */
    private JSONObject replaceJson;

    /**
     * 指定替换 位数 类型 数据
     */
    private List<String> replaceValue;

    /**
     * 编码数量
     */
    private Integer num;

}
