/*
 * Carries the list of serial numbers returned by a serial fetch; Lombok generates its accessors,
 * equals and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CfcEncodedSerialGetServiceRspBO implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 8909634026579791623L;

    /**
     * 获取序列结果
     */
    private List<String> serialNoList;

}
