/*
 * Declares a Redis-named lookup that takes the same request and returns the same list-only
 * response as EncodedSerialGetService.getEncodedSerial.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.EncodedSerialGetServiceRspBO;

public interface RedisSerialService {

    /**
     * 从redis中获取流水号
     */
    EncodedSerialGetServiceRspBO getSerial(EncodedSerialGetServiceReqBO encodedSerialGetServiceReqBO);
}
