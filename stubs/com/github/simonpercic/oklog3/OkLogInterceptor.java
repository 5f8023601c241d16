// Stand-in for OkLog3 (com.github.simonpercic:oklog3), which the Maven registry doesn't serve:
// an OkHttp interceptor that logs each call (method, URL, status, time) without touching its body.
package com.github.simonpercic.oklog3;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkLogInterceptor implements Interceptor {
    private static final String TAG = "OkLog";

    private OkLogInterceptor() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d(TAG, "--> " + request.method() + " " + request.url());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(TAG, "<-- FAILED " + request.url() + ": " + e);
            throw e;
        }
        long ms = (System.nanoTime() - start) / 1000000L;
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + ms + " ms)");
        return response;
    }

    public static class Builder {
        public OkLogInterceptor build() {
            return new OkLogInterceptor();
        }
    }
}
