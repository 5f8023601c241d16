/*
 * Turns a Retrofit response into a call of callback(null), whatever the HTTP status; network
 * failures in onFailure do nothing.
 */
package com.fenlavo.brandintegrity.adapters

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

class ToggleLikeCallback(val callback: com.fenlavo.emoba.delegates.Callback?) : retrofit2.Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        callback?.callback(null)
    }

}
