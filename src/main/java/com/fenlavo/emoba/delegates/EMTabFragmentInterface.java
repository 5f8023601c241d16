package com.fenlavo.emoba.delegates;

/**
 * A fragment shown as a tab: told when its tab is shown and hidden.
 */
public interface EMTabFragmentInterface {
    void becameVisible();
    void becameHidden();
}
