/*
 * Serializable data holder with the same fields as CfcEncodedSerialMqSyncBO; Lombok @Data supplies
 * its accessors, equals, hashCode and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedSerialMqSyncServiceReqBO implements Serializable {

    private static final long serialVersionUID = -7585117912752276827L;
    // 重启标识
    private String restartFlag;
    // 中心
    private String center;
    private Long id;
    // 编码规则
    private String encodedRuleCode;
    private String relId;
    // 租户
    private Long sysTenantId;
    // 租户名称
    private String sysTenantName;
}
