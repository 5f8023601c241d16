package com.fenlavo.emoba.delegates;

/**
 * A deferred action or a result handler: completion of a web call, a tool or dialog button press,
 * a focus change. The argument is whatever the caller has, often null.
 */
public interface Callback {
    void callback(Object o);

    /**
     * Runs the action with no argument.
     */
    default void execute() {
        callback(null);
    }
}
