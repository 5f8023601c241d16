package com.fenlavo.emoba.models.enums;

/**
 * Whether the app runs normally or under automated tests.
 */
public enum ApplicationMode {
    NORMAL,
    TESTING
}
