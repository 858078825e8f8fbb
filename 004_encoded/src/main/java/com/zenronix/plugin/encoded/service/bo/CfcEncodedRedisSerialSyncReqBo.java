/*
 * Holds one serial sync message: the center it targets, the serial row, found by serial ID and
 * prefix, the tenant, and the difference passed to that row's update.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;

@Data
public class CfcEncodedRedisSerialSyncReqBo implements Serializable {
    private static final long serialVersionUID = 2794652561173517777L;

    /**
     * 中心名（中心隔离）
     */
    private String center;
    /**
     * 流水号ID
     **/
    private Long serialId;

    /**
     * 编码前缀
     **/
    private String generatePrefix;

    /**
     * 流水号差值
     **/
    private Long  serialNumberDifference;

    /**
     * 租户ID
     **/
    private Long sysTenantId;

}
