/*
 * Extends the platform phone-number formatting watcher so that, after it formats each edit, an
 * optional callback set through the setter is invoked with a null argument.
 */
package com.fenlavo.brandintegrity.widgets.delegates;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;

import com.fenlavo.emoba.delegates.Callback;

public class AmendablePhoneNumberFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {
    private Callback textChangedCallback;

    @Override
    public void afterTextChanged(Editable s) {
        // The superclass formats first, so the callback runs once the formatted text is already in
        // place.
        super.afterTextChanged(s);
        if (textChangedCallback != null) {
            textChangedCallback.callback(null);
        }
    }

    public void setTextChangedCallback(Callback textChangedCallback) {
        this.textChangedCallback = textChangedCallback;
    }
}
