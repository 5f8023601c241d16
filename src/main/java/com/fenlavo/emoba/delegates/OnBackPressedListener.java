package com.fenlavo.emoba.delegates;

/**
 * Receives the back key the activity forwards to it.
 */
public interface OnBackPressedListener {
    void onBackPressed();
}
