/*
 * Serializable request type that declares no fields beyond its serial UID.
 */
package com.zenronix.plugin.encoded.service.bo;

import java.io.Serializable;

import lombok.Data;

/**
 * 续签保障信息同步
 */
@Data
public class UmcGuaranteeRenewalSyncReqBo implements Serializable {

  private static final long serialVersionUID = 3360931746528104115L;

}
