/*
 * Serializable response type with no fields; Lombok @Data adds only equals, hashCode and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import java.io.Serializable;

import lombok.Data;

/**
 * 续签保障信息同步
 */
@Data
public class UmcGuaranteeRenewalSyncRspBo implements Serializable {

  private static final long serialVersionUID = 4510124697707034267L;

}
