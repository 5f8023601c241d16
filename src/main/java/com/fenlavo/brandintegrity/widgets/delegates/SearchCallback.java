/*
 * Declares one search operation taking a signature id and a completion callback.
 */
package com.fenlavo.brandintegrity.widgets.delegates;

import com.fenlavo.emoba.delegates.Callback;

public interface SearchCallback {
    void search(String signatureId, Callback onFind);
}
