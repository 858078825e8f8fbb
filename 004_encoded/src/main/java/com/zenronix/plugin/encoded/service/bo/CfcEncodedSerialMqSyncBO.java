/*
 * Serializable data holder; Lombok @Data generates its getters, setters, equals, hashCode and
 * toString, which give access to the private fields below.
 */
package com.zenronix.plugin.encoded.service.bo;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedSerialMqSyncBO implements Serializable {

    private static final long serialVersionUID = -8005734165099324648L;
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
