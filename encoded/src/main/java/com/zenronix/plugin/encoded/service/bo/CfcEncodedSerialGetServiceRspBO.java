/*
 * Response holding the generated serial numbers, extending the shared base response; Lombok @Data
 * supplies accessors.
 */
package com.zenronix.plugin.encoded.service.bo;

import com.zenronix.cfc.ability.bo.CfcRspBaseBO;
import lombok.Data;

import java.util.List;

@Data
public class CfcEncodedSerialGetServiceRspBO extends CfcRspBaseBO {
    private static final long serialVersionUID = 8909634026579791623L;
    /*序列号集合*/
    private List<String> serialNoList;
}
