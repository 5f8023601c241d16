/*
 * An immutable width and height pair fixed at construction; nothing checks that either value is
 * positive.
 */
package com.fenlavo.emoba.models;

/**
 * A width and height in pixels.
 */
public class EMSize {
    private final int width;
    private final int height;

    public EMSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
