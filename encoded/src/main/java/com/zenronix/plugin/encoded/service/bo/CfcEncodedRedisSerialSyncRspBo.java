/*
 * Serves as the sync service's response, with only a serialVersionUID and no result data.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;

@Data
public class CfcEncodedRedisSerialSyncRspBo implements Serializable {
    private static final long serialVersionUID = 4510124697707034267L;

}
