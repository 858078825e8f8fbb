/*
 * Declares a serial lookup with the same request and response types as
 * CfcEncodedSerialGetService.getEncodedSerial.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;

public interface CfcRedisSerialService {
    CfcEncodedSerialGetServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO cfcEncodedSerialGetServiceReqBO);
}
