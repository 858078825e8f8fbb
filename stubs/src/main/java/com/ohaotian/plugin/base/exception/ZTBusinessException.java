package com.ohaotian.plugin.base.exception;

/**
 * Stand-in for the business exception of the outside base plugin jar.
 */
public class ZTBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ZTBusinessException(String message) {
        super(message);
    }
}
