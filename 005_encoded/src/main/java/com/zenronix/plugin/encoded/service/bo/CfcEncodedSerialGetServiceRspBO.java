/*
 * Carries the answer to a serial-number request back to the caller as a list of generated serial
 * number strings.
 */
package com.zenronix.plugin.encoded.service.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * 编码公共服务出参
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CfcEncodedSerialGetServiceRspBO implements Serializable {

    private static final long serialVersionUID = 8909634026579791623L;

    private List<String> serialNoList;
}
