/*
 * Abstract base for REST clients that builds Retrofit over an OkHttp chain. The chain adds an auth
 * header, retries failed calls, serves configured URLs from a local cache and re-sends a call once
 * after a token refresh when the body carries errorCode "1003". Subclasses supply the base URL,
 * token, refresh, session saving and an optional authenticator; config must be set before
 * getRetrofit, since the builder and every interceptor read it. A request passes the header
 * interceptor, the retry loop, the cache-result and cache-check interceptors, extra interceptors,
 * then the loggers. getResult delivers an Observable's items on the main thread.
 */
package com.fenlavo.emoba.services;

import android.content.Context;
import android.util.Log;

import com.fenlavo.emoba.delegates.Callback;
import com.github.simonpercic.oklog3.OkLogInterceptor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class EMRestService {

    public EMRestConfig config;
    private static final String TAG = "EMRestService";
    public String serviceURL = null;
    /**
     * Maps a full request URL, query included, to a value handed to EMCachingService along with
     * that URL. The two caching interceptors are installed only if the map is non-empty when
     * getRetrofit runs, but entries added later are still looked up by a client already built.
     */
    public Map<String, Integer> cacheMap = new HashMap<>();
    private List<Interceptor> additionalInterceptors = new ArrayList<>();
    private List<String> unauthenticatedRouteNames = new ArrayList<>(Arrays.asList("login", "authentication"));
    private Retrofit retrofit;

    protected abstract void attemptSaveWebSession(String responseString);
    protected abstract void attemptFetchRefreshToken(HttpLoggingInterceptor logger);
    public abstract Authenticator getTokenAuthenticator(HttpLoggingInterceptor logger);
    public abstract String getServiceUrl(String serviceName);
    public abstract String getAccessToken();

    /**
     * The Observable is subscribed on a new thread and observed on the main thread, so the
     * callback runs on the UI thread once per emitted item; nothing is signalled on completion.
     */
    public static <T> void getResult(Observable<T> observable, final Callback onNextCallback) {
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<T>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(T t) {
                        onNextCallback.callback(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The caller learns of the failure as an empty result.
                        onNextCallback.callback(null);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds a new OkHttp client on every call. Application interceptors run in the order added,
     * so the header interceptor is outermost and sees the final response. The logging
     * interceptors, added last, see the request with its auth header but never see calls the cache
     * check answers itself.
     */
    public Retrofit getRetrofit(Context context) {
        HttpLoggingInterceptor logger = this.getLoggingInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(getHeaderInterceptor(logger))
                .addInterceptor(getRetryInterceptor(context));
        // Result goes before check. The check interceptor answers a cached URL with a 418
        // placeholder without going to the network, and the result interceptor, one step further
        // out, replaces that placeholder's empty body with the stored response.
        if (cacheMap != null && cacheMap.size() > 0) {
            builder.addInterceptor(getCacheResultNetworkInterceptor(context));
            builder.addInterceptor(getCacheCheckInterceptor(context));
        }
        if (additionalInterceptors != null && additionalInterceptors.size() > 0) {
            for (Interceptor interceptor : additionalInterceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        // OkHttp consults an authenticator when a response carries an authentication challenge
        // such as 401; null leaves that handling off.
        Authenticator tokenAuth = getTokenAuthenticator(logger);
        if (tokenAuth != null) {
            builder.authenticator(tokenAuth);
        }

        // Enable Logging
        if (config.loggingEnabled) {
            builder.addInterceptor(OkLogInterceptor.builder().build());
            builder.addInterceptor(logger);
        }

        // Retrofit rejects a base URL that does not end in "/", so getServiceUrl("") must return
        // one that does.
        return new Retrofit.Builder()
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getServiceUrl(""))
                .build();
    }

    /**
     * Rebuilds from chain.request() each time, so after a token refresh the new token is read from
     * getAccessToken and the header is not added twice. With the default config and token "abc",
     * the request gains the header token: Bearer abc. With no token, or on an unauthenticated
     * route, the request is copied unchanged.
     */
    public Request rebuildRequestChain(Interceptor.Chain chain) {
        // check if token needs to be added in header
        Request requestWithHeader;

        String token = getAccessToken();
        if (token != null && !token.equals("")) {
            if (!isUnauthenticatedRoute(chain.request())) {
                requestWithHeader = chain.request().newBuilder()
                        .addHeader(config.AUTHORIZATION_KEY, config.AUTHORIZATION_VALUE_KEY + token)
                        .build();
            } else {
                requestWithHeader = chain.request().newBuilder().build();
            }
        } else {
            requestWithHeader = chain.request().newBuilder().build();
        }
        return requestWithHeader;
    }

    private boolean isUnauthenticatedRoute(Request request) {
        if (unauthenticatedRouteNames.contains(request.url().toString().toLowerCase())) {
            return true;
        }
        for (String segment : request.url().pathSegments()) {
            if (unauthenticatedRouteNames.contains(segment.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private HttpLoggingInterceptor getLoggingInterceptor() {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(config.loggingLevel);
        return logger;
    }

    private Interceptor getHeaderInterceptor(final HttpLoggingInterceptor logger) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Append token for header for authentic requests
                Request requestWithHeader = chain.request();
                // This gate compares only the whole URL; the per-segment check happens inside
                // rebuildRequestChain.
                if (!unauthenticatedRouteNames.contains(chain.request().url().toString().toLowerCase())) {
                    requestWithHeader = rebuildRequestChain(chain);
                }

                Response response = null;
                String bodyString = null;
                try {
                    response = chain.proceed(requestWithHeader);
                    // The body is read fully into memory, which consumes it, so every return below
                    // builds a fresh body from bodyString.
                    bodyString = response.body().string();
                    // A plain text search gates the JSON parse. Only errorCode "1003" triggers a
                    // refresh and one re-send of the original request with the new token.
                    if (bodyString.contains("errorCode")) {
                        Gson gson = new Gson();
                        JsonObject o = gson.fromJson(bodyString, JsonObject.class);
                        if (o.get("errorCode").getAsString().equals("1003")) {
                            attemptFetchRefreshToken(logger);
                            response = chain.proceed(rebuildRequestChain(chain));
                            bodyString = response.body().string();
                        }
                    }
                    // Every body that gets this far is handed to the subclass, error bodies
                    // included.
                    attemptSaveWebSession(bodyString);
                    return response.newBuilder()
                            .body(ResponseBody.create(response.body().contentType(), bodyString)
                            ).build();
                } catch (IOException e) {
                    // Network failures pass out unchanged so the retry interceptor outside can see
                    // them.
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "EMRestService: ERROR!!");
                    // Any other failure after the body was read, such as a body that is not a JSON
                    // object or lacks an errorCode member, returns the body as read. Only a
                    // failure before that point refreshes the token and re-sends once.
                    if (bodyString != null) {
                        return response.newBuilder()
                                .body(ResponseBody.create(response.body().contentType(), bodyString)
                                ).build();
                    }
                    // get latest token and try again
                    attemptFetchRefreshToken(logger);
                    response = chain.proceed(rebuildRequestChain(chain));
                    bodyString = response.body().string();
                    attemptSaveWebSession(bodyString);
                    return response.newBuilder()
                            .body(ResponseBody.create(response.body().contentType(), bodyString)
                            ).build();
                }
            }
        };
    }

    /**
     * Retries without delay on a 5xx response to any method but POST, and with a linear backoff on
     * exceptions. With MAX_TRY_COUNT 3 and delay 3000, a GET answered 503 three times returns the
     * third 503. A call failing with exceptions sleeps 3000 ms, then 6000 ms, then rethrows the
     * third exception.
     */
    private Interceptor getRetryInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = null;
                Request request = chain.request();
                int tryCount = 1;
                while (tryCount <= config.MAX_TRY_COUNT) {
                    try {
                        response = chain.proceed(request);
                        // 418 counts as success because the cache-check interceptor further in
                        // answers cached calls with it.
                        if (response.isSuccessful() || response.code() == 418) {
                            // All OK if a 418 response is receieved, it means the response is cached
                            return response;
                        }
                        // Only a server error to a request other than a POST is tried again, so a
                        // submission is not sent twice.
                        if (response.code() < 500 || "POST".equals(request.method())) {
                            return response;
                        }
                        // Earlier failed responses are closed before the retry, but the last one
                        // stays open because the loop then ends and returns it.
                        if (tryCount < config.MAX_TRY_COUNT) {
                            response.close();
                        }
                        tryCount++;
                    } catch (Exception e) {
                        // With no connection, or when the exception message is "Canceled" in any
                        // case, the exception is rethrown at once without any wait.
                        if (!EMNetworkConnectivityMonitor.isNetworkAvailable(context)) {
                            Log.d(TAG, "retryInterceptor: No Internet Available: DOnt bother retrying");
                            throw e;
                        }
                        if ("Canceled".equalsIgnoreCase(e.getMessage())) {
                            Log.d(TAG, "retryInterceptor: Request canceled, do not retry");
                            throw e;
                        }

                        if (tryCount >= config.MAX_TRY_COUNT) {
                            Log.d(TAG, "retryInterceptor: max retry count reached, giving up");
                            throw e;
                        }

                        try {
                            // linear backoff
                            Thread.sleep(config.RETRY_BACKOFF_DELAY * tryCount);
                        } catch (InterruptedException e1) {
                            // An interrupt during the wait escapes as an unchecked
                            // RuntimeException rather than an IOException.
                            throw new RuntimeException(e1);
                        }
                        tryCount++;
                    }
                }
                return response;
            }

        };
    }

    /**
     * The request body is read as text and passed with the URL and the cacheMap value to
     * EMCachingService, so the same URL with different bodies is checked separately. A valid entry
     * yields a 418 placeholder with an empty body and no network call; anything else goes on down
     * the chain.
     */
    private Interceptor getCacheCheckInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                String url = request.url().toString();
                String requestBodyString = bodyToString(request);
                boolean validCache = cacheMap.containsKey(url) && EMCachingService.getInstance().checkWSResponseCacheValid(
                        context,
                        url,
                        requestBodyString,
                        cacheMap.get(url));

                if (cacheMap.containsKey(request.url().toString()) && validCache) {
                    // return cache dummy response
                    // 418 - I am teapot
                    return new Response.Builder()
                            .code(418)
                            .protocol(Protocol.HTTP_2)
                            .message("Dummy response")
                            .body(ResponseBody.create(null, ""))
                            .request(chain.request())
                            .build();

                } else {
                    return chain.proceed(chain.request());
                }
            }
        };
    }

    /**
     * Sits just outside the cache check. A 418 gets its body replaced with the cached text for the
     * same URL and request body. Otherwise, for a URL in cacheMap, the network body is read and
     * saved whatever the status code.
     */
    private Interceptor getCacheResultNetworkInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response originalResponse = chain.proceed(request);
                String url = request.url().toString();
                String requestBodyString = bodyToString(request);

                // check if request was a dummy response
                if (originalResponse.code() == 418) {
                    String responseBodyString = getCachedResponse(context, url, requestBodyString);
                    // Get original ResponseBody from original response if error
                    ResponseBody wrappedBody = ResponseBody.create(originalResponse.body().contentType(), responseBodyString);
                    return originalResponse.newBuilder()
                            .body(wrappedBody)
                            .build();
                }


                if (cacheMap.containsKey(url)) {
                    // cache response
                    String responseBodyString = originalResponse.body().string();
                    EMCachingService.getInstance().saveWSResponseToCache(
                            context,
                            url,
                            requestBodyString,
                            responseBodyString
                    );
                    // the body was consumed above, so hand on a fresh copy
                    return originalResponse.newBuilder()
                            .body(ResponseBody.create(originalResponse.body().contentType(), responseBodyString))
                            .build();
                }
                return originalResponse;
            }
        };
    }


    /**
     * The parameter named method carries the request URL, which is both the cache key and the key
     * into cacheMap.
     */
    private String getCachedResponse(Context context, String method, String requestBody) {

        String cachedResponse = EMCachingService.getInstance().getWSResponseFromCache(
                context,
                method,
                requestBody,
                cacheMap.get(method)
        );

        return cachedResponse;
    }

    /**
     * Replaces the list outright; only clients built by a later getRetrofit call pick it up.
     */
    public void setAdditionalInterceptors(List<Interceptor> interceptor) {
        this.additionalInterceptors = interceptor;
    }

    /**
     * Replaces the defaults "login" and "authentication" rather than adding to them. The list is
     * read on every request, so clients already built follow the change.
     */
    public void setUnauthenticatedRouteNames(List<String> unauthenticatedRouteNames) {
        this.unauthenticatedRouteNames = unauthenticatedRouteNames;
    }

    /**
     * Serialises a request body into an okio Buffer and reads it back as UTF-8 text for use in
     * cache lookups. A request without a body, such as a GET, gives "", and a write failure gives
     * a fixed marker text instead.
     */
    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            if (copy.body() == null) {
                return "";
            }
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }


    /**
     * Mutable settings read directly by EMRestService; each setter returns the same object so
     * calls can be chained.
     */
    public static class EMRestConfig {

        public enum HTTPProtocol {
            HTTP("http"),
            HTTPS("https");

            public String value;

            HTTPProtocol(String value) {
                this.value = value;
            }
        }

        public HttpLoggingInterceptor.Level loggingLevel = HttpLoggingInterceptor.Level.BODY;
        public boolean loggingEnabled = false;
        public HTTPProtocol serviceProtocol = HTTPProtocol.HTTP;
        /**
         * The header value is AUTHORIZATION_VALUE_KEY joined directly to the token, so the
         * trailing space in "Bearer " is what separates them.
         */
        public String AUTHORIZATION_KEY = "token";
        public String AUTHORIZATION_VALUE_KEY = "Bearer ";
        /**
         * Counts total attempts including the first, not extra retries. RETRY_BACKOFF_DELAY is in
         * milliseconds and is multiplied by the attempt number.
         */
        public int MAX_TRY_COUNT = 3;
        public int RETRY_BACKOFF_DELAY = 3000;

        public EMRestConfig setProtocol(HTTPProtocol protocol) {
            serviceProtocol = protocol;
            return this;
        }

        public EMRestConfig setLoggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public EMRestConfig setLoggingLevel(HttpLoggingInterceptor.Level loggingLevel) {
            this.loggingLevel = loggingLevel;
            return this;
        }

        public EMRestConfig setAuthorizationKey(String key) {
            this.AUTHORIZATION_KEY = key;
            return this;
        }

        public EMRestConfig setAuthorizationValueKey(String key) {
            this.AUTHORIZATION_VALUE_KEY = key;
            return this;
        }

        public EMRestConfig setRetryConfig(int MAX_TRY_COUNT, int RETRY_BACKOFF_DELAY) {
            this.MAX_TRY_COUNT = MAX_TRY_COUNT;
            this.RETRY_BACKOFF_DELAY = RETRY_BACKOFF_DELAY;
            return this;
        }
    }
}
