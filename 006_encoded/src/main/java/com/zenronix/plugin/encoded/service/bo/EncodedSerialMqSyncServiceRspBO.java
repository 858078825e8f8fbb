/*
 * Fieldless response, so Lombok @Data generates no getters or setters for it.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;

/**
 * @Description MQ同步流水号 返回对象
 */
@Data
public class EncodedSerialMqSyncServiceRspBO implements Serializable {
    private static final long serialVersionUID = -8894240073731128903L;
}
