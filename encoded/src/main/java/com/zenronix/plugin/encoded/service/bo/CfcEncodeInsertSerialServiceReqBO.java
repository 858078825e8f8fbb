/*
 * Request carrying the serial records to insert; Lombok generates its accessors, equals, hashCode
 * and toString.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CfcEncodeInsertSerialServiceReqBO implements Serializable {

    private List<CfcEncodedSerialPO> validList;
}
