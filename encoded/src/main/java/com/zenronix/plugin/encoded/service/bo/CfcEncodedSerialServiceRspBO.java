/*
 * Serializable response holding a string list and two persistence objects, with Lombok @Data
 * generating accessors, equals, hashCode and toString over all three.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.dao.po.CfcEncodedSerialPO;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CfcEncodedSerialServiceRspBO implements Serializable {

    private static final long serialVersionUID = 8909522526579791623L;


    /**
     * Starts as null; nothing here initialises it to an empty list.
     */
    private List<String> serialNoList;


    private CfcEncodedSerialPO cfcEncodedSerialPO;

    private CfcEncodedSerialGeneratePO cfcEncodedSerialGeneratePO;

}
