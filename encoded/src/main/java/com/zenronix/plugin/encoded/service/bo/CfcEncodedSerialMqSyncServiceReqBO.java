/*
 * Request handed to syncMqEncodedSerial, filled by copying same-named properties from the parsed
 * MQ message. Renaming a field here without the same change in CfcEncodedSerialMqSyncBO would
 * leave it unset.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * 编码公共服务MQ请求入参
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CfcEncodedSerialMqSyncServiceReqBO implements Serializable {
    private static final long serialVersionUID = -7585117912752276827L;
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
