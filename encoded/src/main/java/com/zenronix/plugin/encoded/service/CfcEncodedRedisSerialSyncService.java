/*
 * Declares one operation that sends a serial sync message built from the request; its response
 * object has no fields.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncReqBo;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedRedisSerialSyncRspBo;

/**
 * 编码流水redis同步
 */
public interface CfcEncodedRedisSerialSyncService {

    CfcEncodedRedisSerialSyncRspBo sendEncodedRedisSerialSyncMsg(CfcEncodedRedisSerialSyncReqBo reqBO);

}
