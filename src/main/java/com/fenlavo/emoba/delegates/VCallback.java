package com.fenlavo.emoba.delegates;

/**
 * A Callback that takes any number of values.
 */
public interface VCallback {
    void callback(Object... os);
}
