/*
 * Row of a generated value: it points to a serial through serialId and holds a prefix with its
 * integer counter.
 */
package com.zenronix.plugin.encoded.dao.po;

import java.io.Serializable;

import lombok.Data;

@Data
public class CfcEncodedSerialGeneratePO implements Serializable {

    private static final long serialVersionUID = 8302572009903075873L;


    private Long id;

    private Long serialId;

    private String generatePrefix;

    private Integer generateValue;
}
