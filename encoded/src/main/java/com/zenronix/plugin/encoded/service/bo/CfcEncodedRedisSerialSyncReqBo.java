/*
 * Carries the center, serial id, generated prefix and serial number difference, with accessors,
 * equals and toString generated by Lombok @Data.
 */
package com.zenronix.plugin.encoded.service.bo;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedRedisSerialSyncReqBo implements Serializable {

  private static final long serialVersionUID = 2794652561173517777L;

  private String center;

  private Long serialId;

  private String generatePrefix;

  private Long serialNumberDifference;
}
