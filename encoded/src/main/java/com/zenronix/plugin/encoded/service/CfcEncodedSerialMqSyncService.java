package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialMqSyncServiceRspBO;

/**
 * 同步redis数值
 */
public interface CfcEncodedSerialMqSyncService {
    /**
     * 获取MQ redis同步编码数值
     *
     * @param reqBO MQ同步请求入参
     * @return MQ同步出参
     */
    CfcEncodedSerialMqSyncServiceRspBO syncMqEncodedSerial(CfcEncodedSerialMqSyncServiceReqBO reqBO);
}
