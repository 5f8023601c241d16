/*
 * Builds the Retrofit client for the app's REST endpoints and wraps every call in OkHttp
 * interceptors that attach a bearer token, refresh it when the server reports error code 1003,
 * store any tokens found in response bodies, and retry failed attempts. The constructor wires it
 * all up. OkHttp runs application interceptors in the order they were added, so tokenInterceptor's
 * chain.proceed passes through retryInterceptor, and the TokenAuthenticator handles 401 responses
 * below both. Refresh calls go through a separate client from getTokenService, so they skip this
 * logic. The tokens live in BIUtil, which all of these read and write.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.util.Log;

import com.fenlavo.brandintegrity.models.ActivityCommentModel;
import com.fenlavo.brandintegrity.models.WebSession;
import com.fenlavo.brandintegrity.models.request.ActivationCodeReq;
import com.fenlavo.brandintegrity.models.request.ActivationReq;
import com.fenlavo.brandintegrity.models.request.PostRecognitionReq;
import com.fenlavo.brandintegrity.models.request.PostShoutOutReq;
import com.fenlavo.brandintegrity.models.request.RefreshTokenReq;
import com.fenlavo.brandintegrity.models.request.ReturnPostRecognitionReq;
import com.fenlavo.brandintegrity.models.request.ReviewPostRecognitionReq;
import com.fenlavo.brandintegrity.models.request.ShareActivityReq;
import com.fenlavo.brandintegrity.models.request.UpdatePasswordReq;
import com.fenlavo.brandintegrity.models.request.UpdateProfileImageReq;
import com.fenlavo.brandintegrity.models.request.UpdatePushNotificationReq;
import com.fenlavo.brandintegrity.models.request.UpdateUserDataAttributeModel;
import com.fenlavo.brandintegrity.models.response.AchievementEarnersRes;
import com.fenlavo.brandintegrity.models.response.AchievementsRes;
import com.fenlavo.brandintegrity.models.response.ActivationRes;
import com.fenlavo.brandintegrity.models.response.ActivityFilterListRes;
import com.fenlavo.brandintegrity.models.response.ActivityListRes;
import com.fenlavo.brandintegrity.models.response.ActivityRes;
import com.fenlavo.brandintegrity.models.response.CommentRes;
import com.fenlavo.brandintegrity.models.response.CreatePushNotificationRegistrationIdRes;
import com.fenlavo.brandintegrity.models.response.FormSettingsRes;
import com.fenlavo.brandintegrity.models.response.LikeObjRes;
import com.fenlavo.brandintegrity.models.response.NotificationListRes;
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes;
import com.fenlavo.brandintegrity.models.response.ProfileActivityRes;
import com.fenlavo.brandintegrity.models.response.ProfileAttributeRes;
import com.fenlavo.brandintegrity.models.response.ProfileDirectReportsRes;
import com.fenlavo.brandintegrity.models.response.ProfileRes;
import com.fenlavo.brandintegrity.models.response.UpdatePushNotificationRegistrationIdRes;
import com.fenlavo.brandintegrity.models.response.UserSearchRes;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.services.EMNetworkConnectivityMonitor;
import com.github.simonpercic.oklog3.OkLogInterceptor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import timber.log.Timber;

public class BIRestService {
    private static final String TAG = BIRestService.class.getSimpleName();
    /**
     * Set again by every getServiceUrl call, so it holds whichever host the app state selected
     * most recently.
     */
    private static String serviceURL;
    private static final int MAX_TRY_COUNT = 3;

    private static final String AUTHORIZATION = "Authorization";

    private final boolean loggingEnabled = true;
    private BIRestApi biRestApi;
    /**
     * Called with null by TokenAuthenticator when a refresh yields no access token. It may be
     * unset, so it is checked before use.
     */
    private Callback returnToLoginAction;

    private Context context = null;
    /**
     * In milliseconds and multiplied by the attempt number, so the waits after the first and
     * second exceptions are 3000 and 6000 ms.
     */
    private int RETRY_BACKOFF_DELAY = 3000; //3 seconds

    /**
     * Read only in the constructor, so a change affects only instances built afterwards. HEADERS
     * logs request and response lines with their headers, but no bodies.
     */
    public static HttpLoggingInterceptor.Level loggingLevel = HttpLoggingInterceptor.Level.HEADERS;

    public interface BIRestApi {
        /**
         * Every path containing "Authentication" is sent by tokenInterceptor without an
         * Authorization header.
         */
        @POST("v2/Authentication")
        Observable<ActivationRes> authenticate(@Body ActivationReq activationReq);

        @POST("v2/Authentication/Code")
        Observable<ActivationRes> authenticateWithCode(@Body ActivationCodeReq activationCodeReq);

        @GET("v2/Profile/{userId}")
        Observable<ProfileRes> getProfile(@Path("userId") String userIdStr);

        @GET("v2/Profile/{userId}/Attributes")
        Observable<ProfileAttributeRes> getProfileAttributes(@Path("userId") String userId);

        @POST("v2/Profile/UpdateAttributes")
        Observable<ProfileAttributeRes> updateProfileAttributes(@Body List<UpdateUserDataAttributeModel> updateuserDataAttributeModelList);

        /**
         * Paging is fixed in the path, so at most the first 100 reports are requested.
         */
        @GET("v2/Profile/{userId}/DirectReports?offset=0&limit=100")
        Observable<ProfileDirectReportsRes> getProfileDirectReports(@Path("userId") String userId);

        @GET("v2/Profile/{userId}/Activity")
        Observable<ProfileActivityRes> getProfileActivity(@Path("userId") String userId, @Query("offset") Integer offset, @Query("limit") Integer limit);

        @GET("v2/Profile/{userId}/Achievements")
        Observable<AchievementsRes> getProfileAchievements(@Path("userId") String userId);

        @GET("v2/Activity/Filter/{activityFilter}")
        Observable<ActivityListRes> getActivity(@Path("activityFilter") String filterQuery, @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("searchterm") String searchterm);

        @GET("v2/Activity/{activityId}")
        Observable<ActivityRes> getSingleActivity(@Path("activityId") String activityId);

        @POST("v2/Activity/{activityId}/Like")
        Observable<LikeObjRes> likeActivity(@Path("activityId") String activityId);

        @DELETE("v2/Activity/{activityId}/Like")
        Call<ResponseBody> unlikeActivity(@Path("activityId") String activityId);

        @POST("v2/Post/Submission")
        Observable<PostRecognitionRes> postRecognition(@Body PostRecognitionReq activationReq);

        /**
         * Uses the same endpoint as postRecognition and differs only in the body type that is
         * serialized.
         */
        @POST("v2/Post/Submission")
        Observable<PostRecognitionRes> postShoutOut(@Body PostShoutOutReq postShoutOutReq);

        @POST("v2/Post/Resubmission")
        Observable<PostRecognitionRes> postResubmission(@Body PostRecognitionReq postRecognitionReq);

        @GET("v2/Post/{postId}")
        Observable<PostRecognitionRes> getPost(@Path("postId") String postId);

        @DELETE("v2/Post/Remove/{removePostId}")
        Call<ResponseBody> deletePost(@Path("removePostId") String removePostId);

        @POST("v2/Activity/{activityId}/Share")
        Observable<JsonObject> shareActivity(@Path("activityId") String activityId, @Body ShareActivityReq shareActivityReqModel);

        @POST("v2/Post/Publish")
        Observable<JsonObject> publishRecognition(@Body ReviewPostRecognitionReq reviewPostRecognitionReqModel);

        @POST("v2/Post/Return")
        Observable<JsonObject> returnRecognition(@Body ReturnPostRecognitionReq returnPostRecognitionReq);

        /**
         * Sends no body, so only the bearer header identifies the user.
         */
        @POST("v2/PushRegistration")
        Observable<CreatePushNotificationRegistrationIdRes> createPushRegistrationId();

        @PUT("v2/PushRegistration/{registrationId}")
        Observable<UpdatePushNotificationRegistrationIdRes> updatePushRegistrationId(@Body UpdatePushNotificationReq pushRegReq, @Path("registrationId") String registrationId);

        @DELETE("v2/PushRegistration/{registrationId}")
        Call<ResponseBody> deletePushRegistrationId(@Path("registrationId") String registrationId);

        @GET("v2/Achievement/{ruleId}/Earners")
        Observable<AchievementEarnersRes> getAchievementEarners(@Path("ruleId") String ruleId);

        @GET("v2/Notifications")
        Observable<NotificationListRes> getNotifications(@Query("offset") Integer offset, @Query("limit") Integer limit);

        @PUT("v2/Notifications/{notificationId}/read")
        Call<ResponseBody> markNotificationRead(@Path("notificationId") String notificationId);

        @PUT("v2/Notifications/ReadAll")
        Call<ResponseBody> markAllNotificationsRead();

        @DELETE("v2/Notifications/{notificationId}")
        Call<ResponseBody> deleteNotification(@Path("notificationId") String notificationId);

        @DELETE("v2/Notifications/DeleteAll")
        Call<ResponseBody> deleteAllNotifications();

        @POST("v2/Profile/UpdateProfileImage")
        Call<ResponseBody> updateProfileImage(@Body UpdateProfileImageReq updateProfileImage);

        @GET("v2/UserSearch")
        Observable<UserSearchRes> userSearch(@Query("searchTerms") String searchTerms, @Query("offset") Integer offset, @Query("limit") Integer limit);

        @GET("v2/ActivityFilter")
        Observable<ActivityFilterListRes> getActivityFilters();

        @POST("v2/Profile/UpdatePassword")
        Call<ResponseBody> updateProfilePassword(@Body UpdatePasswordReq body);

        @GET("v2/Form/All")
        Observable<List<FormSettingsRes>> getFormSettings();

        @POST("v2/Activity/{activityId}/Comment")
        Observable<CommentRes> addComment(@Path("activityId") String activityId, @Body ActivityCommentModel model);

        @DELETE("v2/Activity/{activityId}/Comment/{commentId}")
        Call<ResponseBody> deleteComment(@Path("activityId") String activityId, @Path("commentId") String commentId);

        @PUT("v2/Activity/{activityId}/Comment/{commentId}")
        Observable<CommentRes> editComment(@Path("activityId") String activityId, @Path("commentId") String commentId, @Body ActivityCommentModel model);
    }

    /**
     * Called only through clients built by getTokenService, so a refresh never passes through the
     * interceptors or the authenticator.
     */
    public interface TokenService {
        @POST("v2/Authentication/Refresh")
        Call<WebSession> refreshToken(@Body RefreshTokenReq refreshTokenReq);
    }

    /**
     * The context is kept for BIUtil token storage and the network check. The OkHttp client and
     * the Retrofit API are built once here.
     */
    public BIRestService(final Context context) {
        this.context = context;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(loggingLevel);

        // Attaches the stored token, reads each body fully into a string, and reacts to its text.
        // Error code 1003 triggers a refresh and one resend. Any body mentioning AccessToken has
        // its session saved. The response is rebuilt around the cached string.
        Interceptor tokenInterceptor = chain -> {
            Request request;
            Request newRequest;

            // The check is case-insensitive and looks at the whole URL text, so v2/Authentication
            // and v2/Authentication/Code both go out unchanged.
            if (!chain.request().url().toString().toLowerCase().contains("authentication")) {
                newRequest = chain.request().newBuilder()
                        .addHeader(AUTHORIZATION, "Bearer " + BIUtil.get(context).getToken())
                        .build();
                request = newRequest;
            } else {
                request = chain.request();
            }

            Response response = null;
            String bodyString = null;
            try {
                response = chain.proceed(request);
                // Reading consumes the body stream, so each return below must build a new body
                // from bodyString.
                bodyString = response.body().string();

                    if (bodyString.contains("errorCode")) {
                        // If "errorCode" appears only inside other text, get returns null and
                        // getAsString throws. The generic catch then returns the body as received,
                        // because bodyString is already set.
                        String errorCode = new Gson().fromJson(bodyString, JsonObject.class).get("errorCode").getAsString();
                        if (errorCode.equals("1003")) { // refresh token
                            // Runs synchronously on the interceptor's thread. If the refresh gives
                            // no access token, the resend below still goes out with the previously
                            // stored token.
                            retrofit2.Response<WebSession> updateToken = getTokenService(logging).refreshToken(RefreshTokenReq.Companion.get(context)).execute();
                            WebSession webSession = updateToken.body();
                            if (webSession != null && webSession.getAccessToken() != null) {
                                saveSession(webSession);
                            }

                            // Built from chain.request(), which has no Authorization header yet,
                            // so addHeader adds exactly one header carrying the refreshed token.
                            Request authenticatedRequest = chain.request().newBuilder()
                                    .addHeader(AUTHORIZATION, "Bearer " + BIUtil.get(context).getToken())
                                    .build();

                            response = chain.proceed(authenticatedRequest);
                            bodyString = response.body().string();
                        }
                    }

                    // Login and refresh responses contain this field, so their tokens are stored
                    // here as they pass through. A model without an access token is ignored.
                    if (bodyString.contains("AccessToken")) {
                        WebSession model = new Gson().fromJson(bodyString, WebSession.class);
                        if (model != null && model.getAccessToken()!=null) {
                            saveSession(model);
                        }
                    }

                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), bodyString))
                        .build();
            } catch (IOException e) {
                // A failed call (a timeout, a cancel, no connection) reaches the caller as it is.
                throw e;
            } catch (Exception e) {
                // Non-IO exceptions, for example JSON parsing errors or a null body, end up here.
                e.printStackTrace();
                Log.d(TAG, "BIRestService: ERROR!!");
                // A body that was read but could not be checked is handed on as received, so
                // the request is not sent a second time.
                if (bodyString != null) {
                    return response.newBuilder()
                            .body(ResponseBody.create(response.body().contentType(), bodyString))
                            .build();
                }
                // Regenerate token and try initial request again

                retrofit2.Response<WebSession> updateToken = getTokenService(logging).refreshToken(RefreshTokenReq.Companion.get(context)).execute();
                // A failed refresh gives a null body, so the stored token stays as it was and is
                // sent on the resend below.
                WebSession webSession = updateToken.body();
                if (webSession != null && webSession.getAccessToken() != null) {
                    saveSession(webSession);
                }

                Request authenticatedRequest = chain.request().newBuilder()
                        .addHeader(AUTHORIZATION, "Bearer " + BIUtil.get(context).getToken())
                        .build();

                // This resend is outside any try block, so its exceptions go straight to the
                // caller.
                Response newResponse = chain.proceed(authenticatedRequest);
                bodyString = newResponse.body().string();

                if (bodyString.contains("AccessToken")) {
                    WebSession model = new Gson().fromJson(bodyString, WebSession.class);
                    if (model != null && model.getAccessToken()!=null) {
                        saveSession(model);
                    }
                }

                return newResponse.newBuilder()
                        .body(ResponseBody.create(newResponse.body().contentType(), bodyString))
                        .build();
            }
        };

        // The authenticator reads its token service through this holder each time it runs.
        TokenServiceHolder tokenServiceHolder = new TokenServiceHolder();
        tokenServiceHolder.set(getTokenService(logging));
        final TokenAuthenticator mAuthenticator = new TokenAuthenticator(tokenServiceHolder);

        // Allows at most MAX_TRY_COUNT (3) attempts. A server error (5xx) to a request other than
        // a POST is retried at once, with no delay; any other HTTP response is returned as it is,
        // so a submission is not sent again. An exception is retried after a wait unless the
        // network is down, the call was canceled, or the last attempt has been used.
        Interceptor retryInterceptor = chain -> {
            Request request = chain.request();
            Response response = null;
            int tryCount = 1;
            // tryCount counts attempts. Three 5xx responses to a GET push it to 4 and end the
            // loop. For exceptions: a failure on attempt 1 waits 3000 ms, a failure on attempt 2
            // waits 6000 ms, and a failure on attempt 3 is rethrown.
            while (tryCount <= MAX_TRY_COUNT) {
                try {
                    // The unsuccessful response before a retry is closed, or OkHttp can't reuse
                    // its connection for the next attempt.
                    if (response != null) response.close();
                    response = chain.proceed(request);

                    // A 4xx is returned at once. A 401 has already passed through the
                    // authenticator below this interceptor.
                    if (response.isSuccessful() || response.code() < 500 || "POST".equals(request.method()))
                        return response;
                    else {
                        tryCount++;
                    }
                } catch (Exception e) {
                    // Without connectivity a retry would fail the same way, so the exception is
                    // rethrown immediately.
                    if (!EMNetworkConnectivityMonitor.isNetworkAvailable(context)) {
                        Timber.d("retryInterceptor: No Internet Available: DOnt bother retrying");
                        throw e;
                    } else if ("Canceled".equalsIgnoreCase(e.getMessage())) {
                        Timber.d("retryInterceptor: Request canceled, do not retry");
                        throw e;
                    } else if (tryCount >= MAX_TRY_COUNT) {
                        Timber.d("retryInterceptor: max retry count reached, giving up");
                        throw e;
                    } else {
                        try {
                            // Blocks the calling thread for the whole wait.
                            Thread.sleep(tryCount * RETRY_BACKOFF_DELAY);
                            tryCount++;
                        } catch (InterruptedException interruptedException) {
                            // Turned into an unchecked exception, so the interrupt surfaces as a
                            // failure of the call.
                            throw new RuntimeException(interruptedException);
                        }
                    }
                }
            }
            // Reached only after a third server error, since an exception on the last attempt is
            // rethrown. The last response is returned and is never null here.
            return response;
        };

        OkLogInterceptor okLogInterceptor = OkLogInterceptor.builder().build();
        // With this order, a resend from tokenInterceptor is itself retried up to three times by
        // retryInterceptor.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .addInterceptor(okLogInterceptor)
                .addInterceptor(tokenInterceptor)
                .addInterceptor(retryInterceptor)
                .authenticator(mAuthenticator);

        // Added last, so it logs each attempt exactly as retryInterceptor sends it, including the
        // Authorization header set by tokenInterceptor.
        httpBuilder.addInterceptor(logging);
        OkHttpClient client = httpBuilder.build();

        Retrofit adapter = new Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //allow return of observables from service
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getServiceUrl(""))
                .build();

        // Built only once, so any later change to the app state or the service URL needs a new
        // BIRestService.
        biRestApi = adapter.create(BIRestApi.class);
    }

    public void setReturnToLoginAction(Callback finalReturnToLoginAction) {
        this.returnToLoginAction = finalReturnToLoginAction;
    }

    public static String getServiceUrl(String urlAdd) {
        if (BIAppState.AppState == BIAppState.ApplicationState.Development) {
            serviceURL = BIAppState.serviceURLDev;
        } else {
            serviceURL = BIAppState.serviceURLProd;
        }

        return BIAppState.serviceProtocol + "://" + serviceURL + "/" + urlAdd;
    }

    /**
     * Creates a new client on each call with only the logging interceptor. A refresh is therefore
     * sent once, with no Authorization header and no retries, and cannot trigger another refresh.
     */
    private BIRestService.TokenService getTokenService(HttpLoggingInterceptor logging) {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        httpBuilder.addInterceptor(logging);
        OkHttpClient client = httpBuilder.build();

        Retrofit adapter = new Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //allow return of observables from service
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getServiceUrl(""))
                .build();

        return adapter.create(BIRestService.TokenService.class);
    }

    public BIRestApi getApi() {
        return biRestApi;
    }

    /**
     * Stores both tokens only when the access token is non-empty. The refresh token is saved as
     * received, even if it is null.
     */
    private void saveSession(WebSession session) {
        String token = session.getAccessToken();

        if (token != null && !token.equals("")) {
            BIUtil.get(context).saveToken(token);
            BIUtil.get(context).saveRefreshToken(session.getRefreshToken());
        } else {
            Log.d("MCWebService saveToken", "Token has no value - error in previous call?");
        }
    }

    /**
     * A mutable reference, so the token service used by the authenticator can be replaced without
     * rebuilding it.
     */
    public class TokenServiceHolder {
        public TokenService get() {
            return tokenService;
        }

        public void set(TokenService svc) {
            tokenService = svc;
        }

        TokenService tokenService = null;
    }

    /**
     * OkHttp calls this for an authentication challenge such as a 401. Returning a request resends
     * it, and returning null hands the challenge response to the caller.
     */
    public class TokenAuthenticator implements Authenticator {
        TokenServiceHolder tokenServiceHolder;
        public TokenAuthenticator(TokenServiceHolder holder) {
            tokenServiceHolder = holder;
        }

        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            TokenService service = tokenServiceHolder.get();
            String accessToken = BIUtil.get(context).getToken();

            // A refresh happens only when no token is stored or the response is a 401. Any other
            // challenge is resent with the stored token.
            if (accessToken == null || response.code() == 401) {
                retrofit2.Response<WebSession> updateToken = service.refreshToken(RefreshTokenReq.Companion.get(context)).execute();
                WebSession session = updateToken.body();
                // A failed refresh leaves no token, so the stale one is not sent again.
                accessToken = session != null ? session.getAccessToken() : null;

                if (session != null && session.getAccessToken() != null) {
                    Log.d(TAG, "authenticate: access token refreshed");
                    saveSession(session);
                }

                Log.d(TAG, "authenticate: " + route.address());

                // Without a token the login callback runs and null is returned, so the caller
                // receives the 401.
                if (accessToken == null){
                    if (returnToLoginAction != null) {
                        returnToLoginAction.callback(null);
                    }

                    return null;
                }
            }

            // header() replaces any Authorization header already on the failed request, so the
            // resend carries only the new token.
            return response.request().newBuilder()
                    .header(AUTHORIZATION, "Bearer " + accessToken)
                    .build();
        }
    }
}
