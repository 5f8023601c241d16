package com.fenlavo.emoba.delegates;

/**
 * A custom field validator.
 */
public interface ValidationCallback {
    /**
     * @return true when the value is valid
     */
    boolean callback(String value);
}
