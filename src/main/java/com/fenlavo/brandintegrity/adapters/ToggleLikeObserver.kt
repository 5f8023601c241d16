package com.fenlavo.brandintegrity.adapters

import com.fenlavo.brandintegrity.models.response.LikeObjRes
import com.fenlavo.emoba.delegates.Callback
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import timber.log.Timber

class ToggleLikeObserver(val callback: Callback?) : Observer<LikeObjRes> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(value: LikeObjRes) {
        Timber.d("toggleLike: ${Gson().toJson(value)}")
        // The response body is only logged; the callback always receives null, so callers learn
        // only that a response arrived.
        callback?.callback(null)
    }

    /**
     * Errors are logged, and the callback is then invoked with null so the caller is not left waiting.
     */
    override fun onError(e: Throwable) {
        Timber.d("onError: ${e}")
        callback?.callback(null)
    }

    override fun onComplete() {
        Timber.d("onComplete: ")
    }

}
