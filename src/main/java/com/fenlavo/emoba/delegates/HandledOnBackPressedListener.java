package com.fenlavo.emoba.delegates;

/**
 * A back press the listener may consume.
 */
public interface HandledOnBackPressedListener {
    /**
     * @return true when the press was handled and must go no further
     */
    Boolean onBackPressed();
}
