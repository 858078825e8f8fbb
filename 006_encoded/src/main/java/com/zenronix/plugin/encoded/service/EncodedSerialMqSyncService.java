/*
 * Declares one MQ sync operation whose response type, EncodedSerialMqSyncServiceRspBO, has no
 * fields besides serialVersionUID, so callers get no data back.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.EncodedSerialMqSyncServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialMqSyncServiceRspBO;

public interface EncodedSerialMqSyncService {
    /**
     * MQ同步流水号
     */
    EncodedSerialMqSyncServiceRspBO syncMqEncodedSerial(EncodedSerialMqSyncServiceReqBO encodedSerialMqSyncServiceReqBO);
}
