package com.fenlavo.emoba.services;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Holds a fragment's Rx subscriptions so they are all released together when it is destroyed.
 */
public class EMDisposableManager {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void dispose() {
        disposables.dispose();
    }
}
