/*
 * Empty serializable response type; having no fields, all instances compare equal under Lombok
 * @Data.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;

@Data
public class CfcEncodedSerialMqSyncServiceRspBO implements Serializable {
    private static final long serialVersionUID = -8894240073731128903L;
}
