package com.fenlavo.emoba.fragments.base.managers;

/**
 * Attaches a fragment's database/model observers while it is resumed.
 */
public interface DBModelsManager {
    void subscribe();
    void unsubscribe();
}
