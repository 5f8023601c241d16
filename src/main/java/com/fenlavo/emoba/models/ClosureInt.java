package com.fenlavo.emoba.models;

/**
 * A mutable int, so that lambdas and anonymous classes can change a captured local.
 */
public class ClosureInt {
    private int value;

    public ClosureInt(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
