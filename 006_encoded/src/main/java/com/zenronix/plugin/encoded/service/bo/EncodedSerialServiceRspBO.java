/*
 * Return type of the lower-level getSerial, pairing the serial-number list with two persistence
 * objects.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.zenronix.plugin.encoded.po.EncodedSerialGeneratePO;
import com.zenronix.plugin.encoded.po.EncodedSerialPO;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class EncodedSerialServiceRspBO implements Serializable {
    private static final long serialVersionUID = 8909522526579791623L;

    private List<String> serialNoList;

    /**
     * Java serialization of this response also serializes these non-transient objects whenever
     * they are set.
     */
    private EncodedSerialPO encodedSerialPO;

    private EncodedSerialGeneratePO encodedSerialGeneratePO;

}
