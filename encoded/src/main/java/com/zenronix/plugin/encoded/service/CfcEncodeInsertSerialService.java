/*
 * Contract for inserting a batch of encoded serial records and reporting the result.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.CfcEncodeInsertSerialServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodeInsertSerialServiceRspBO;

/**
 * @Description 新增历史编码服务接口
 */
public interface CfcEncodeInsertSerialService {

    /**
     * The implementation below skips the whole batch when its first record already exists.
     */
    CfcEncodeInsertSerialServiceRspBO insertSerial(CfcEncodeInsertSerialServiceReqBO reqBO);
}
