package com.fenlavo.emoba.models;

/**
 * A mutable boolean, so that lambdas and anonymous classes can change a captured local.
 */
public class ClosureBoolean {
    private boolean value;

    public ClosureBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
