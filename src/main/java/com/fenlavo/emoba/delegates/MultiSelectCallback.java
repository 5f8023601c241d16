package com.fenlavo.emoba.delegates;

import com.fenlavo.emoba.models.CheckableItem;

import java.util.ArrayList;

/**
 * Receives the items of a multi-select picker, each with its checked state, when it is closed with Done.
 */
public interface MultiSelectCallback {
    void callback(ArrayList<CheckableItem> items);
}
