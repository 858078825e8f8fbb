package com.zenronix.cfc.ability.bo;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
@Data
public class CfcRspBaseBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String respCode;

    private String respDesc;
}
