/*
 * Declares two ways to obtain serial numbers from the same request: getEncodedSerial returns only
 * the number list, while getSerial also returns two persistence objects alongside it.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialServiceRspBO;

public interface EncodedSerialGetService {

    /**
     * 获取流水号
     */
    EncodedSerialGetServiceRspBO getEncodedSerial(EncodedSerialGetServiceReqBO encodedSerialGetServiceReqBO);


    /**
     * 获取流水号 底层
     */
    EncodedSerialServiceRspBO getSerial(EncodedSerialGetServiceReqBO encodedSerialGetServiceReqBO);
}
