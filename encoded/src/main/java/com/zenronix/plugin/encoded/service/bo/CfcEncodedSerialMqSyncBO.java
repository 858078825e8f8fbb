/*
 * Shape of the JSON MQ message that the consumer parses. Its five fields match
 * CfcEncodedSerialMqSyncServiceReqBO by name and type, so BeanUtils.copyProperties carries every
 * one across to the sync request.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * MQ推送数据 BO
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CfcEncodedSerialMqSyncBO implements Serializable {
    private static final long serialVersionUID = -8005734165099324648L;
    /**
     * 服务停机标识 1停
     */
    private String restartFlag;
    /**
     * 部署模式
     */
    private String center;

    /**
     * ID 供应商流水
     */
    private Long id;

    /**
     * 编码类型 与CPCN_CFC_ENCODE_RULE表ID字段关联
     */
    private String encodedRuleCode;

    /**
     * 关联ID 根据关联的业务不同，填写不同的业务ID，如订单ID，合同ID等
     */
    private String relId;
}
