/*
 * Declares two lookups that take the same request BO. One returns the list-based
 * CfcEncodedSerialGetServiceRspBO, the other returns CfcEncodedSerialServiceRspBO.
 */
package com.zenronix.plugin.encoded.service;

import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceReqBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialGetServiceRspBO;
import com.zenronix.plugin.encoded.service.bo.CfcEncodedSerialServiceRspBO;

public interface CfcEncodedSerialGetService {

    /**
     * 获取编码服务
     * @param cfcEncodedSerialGetServiceReqBO 输入 BO
     * @return 输出自定义BO
     */
    public CfcEncodedSerialGetServiceRspBO getEncodedSerial(CfcEncodedSerialGetServiceReqBO cfcEncodedSerialGetServiceReqBO);
    public CfcEncodedSerialServiceRspBO getSerial(CfcEncodedSerialGetServiceReqBO cfcEncodedSerialGetServiceReqBO);
}
