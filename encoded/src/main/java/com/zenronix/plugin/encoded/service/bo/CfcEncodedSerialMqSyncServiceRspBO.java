/*
 * Result type of syncMqEncodedSerial. It declares no fields, and the MQ consumer ignores the
 * returned value.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * 编码公共服务MQ出参
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CfcEncodedSerialMqSyncServiceRspBO implements Serializable {
    private static final long serialVersionUID = -8894240073731128903L;
}
