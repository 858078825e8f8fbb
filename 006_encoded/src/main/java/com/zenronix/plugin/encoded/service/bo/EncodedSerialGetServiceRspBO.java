/*
 * Response holding just a serial-number list, with accessors, equals, hashCode and toString
 * generated by Lombok @Data.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 获取流水号 返回对象
 */
@Data
public class EncodedSerialGetServiceRspBO implements Serializable {
    private static final long serialVersionUID = 8909634026579791623L;
    private List<String> serialNoList;
}
