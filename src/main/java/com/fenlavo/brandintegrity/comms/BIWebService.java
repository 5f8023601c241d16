/*
 * Wraps the app's REST API on top of EMWebService. `get` returns one shared instance and
 * reconfigures it on every call with the server URL, session token, refresh token, cache callback
 * and Authorization header. Each public call fills a BIRoutes template, sends it through the
 * inherited basic*Route helpers, parses the JSON reply with Gson, and passes a model, a list or
 * null to the caller's Callback. Token refresh stores the new access and refresh tokens through
 * BIUtil. Image upload bypasses those helpers: it builds its own OkHttp multipart request inside a
 * WebServiceTask.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fenlavo.brandintegrity.models.ActivityCommentModel;
import com.fenlavo.brandintegrity.models.FormRequestPair;
import com.fenlavo.brandintegrity.models.WebSession;
import com.fenlavo.brandintegrity.models.request.ActivationReq;
import com.fenlavo.brandintegrity.models.request.CommentReq;
import com.fenlavo.brandintegrity.models.request.GetActivityReq;
import com.fenlavo.brandintegrity.models.request.RefreshTokenReq;
import com.fenlavo.brandintegrity.models.request.ShareActivityReq;
import com.fenlavo.brandintegrity.models.request.UserSearchReq;
import com.fenlavo.brandintegrity.models.response.ActivationRes;
import com.fenlavo.brandintegrity.models.response.ActivityFilterListRes;
import com.fenlavo.brandintegrity.models.response.ActivityListRes;
import com.fenlavo.brandintegrity.models.response.BaseRes;
import com.fenlavo.brandintegrity.models.response.CommentRes;
import com.fenlavo.brandintegrity.models.response.UserSearchRes;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.delegates.EMWSCacheCallback;
import com.fenlavo.emoba.delegates.WebServiceCallback;
import com.fenlavo.emoba.services.EMWebService;
import com.fenlavo.emoba.services.WebServiceTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class BIWebService extends EMWebService {
	private static final String TAG = BIWebService.class.getSimpleName();
	/**
	 * Static and replaced on every setupService run, so it always reads and writes through
	 * BIDatabase with the context of the latest `get` caller.
	 */
	public static EMWSCacheCallback cacheCallback;

	/**
	 * Route templates relative to the service URL; segments in braces are filled with
	 * String.replace by the calling method, for example through getActivitySubUrl.
	 */
	public static class BIRoutes {
		public static final String API = "v2/";

		public static final String AUTHENTICATION = "v2/Authentication";
		public static final String REFRESH_TOKEN = "v2/Authentication/Refresh";

		public static final String GET_ACTIVITY_FILTERS = "v2/ActivityFilter";
		public static final String GET_ACTIVITY = "v2/Activity/Filter/{activityFilter}";
		public static final String COMMENT = "v2/Activity/{activityId}/Comment";
		public static final String MODIFY_COMMENT = "v2/Activity/{activityId}/Comment/{commentId}";
		public static final String LIKE = "v2/Activity/{activityId}/Like";
		public static final String SHARE = "v2/Activity/{activityId}/Share";
		public static final String USER_SEARCH = "v2/UserSearch";
		public static final String GET_SINGLE_ACTIVITY = "v2/Activity/{activityId}";
		public static final String ACTIVITY = "v2/Activity";

		// Forms
		public static final String FORM_SETTINGS = API + "Form/All";
		public static final String FORM_API = API + "Form";
		public static final String POST_API = API + "Post";
		public static final String POST_SUBMISSION = API + "Post/Submission";
		public static final String POST_PUBLISH = API + "Post/Publish";
		public static final String POST_RESUBMISSION = API + "Post/Resubmission";
		public static final String POST_RETURN = API + "Post/Return";
		public static final String POST_DELETE = API + "Post/Remove/{removePostId}";
		public static final String GET_POST = API + "Post/{postId}";

		// Notifications
		public static final String GET_NOTIFICATIONS = API + "Notifications";
		public static final String MARK_NOTIFICATIONS_READ = API + "Notifications/{notificationId}/read";
		public static final String MARK_ALL_NOTIFICATIONS_READ = API + "Notifications/ReadAll";
		public static final String DELETE_NOTIFICATION = API + "Notifications/{notificationId}";
		public static final String DELETE_ALL_NOTIFICATION = API + "Notifications/DeleteAll";

		// Push
		public static final String PUSH_REGISTRATION = API + "PushRegistration";
		public static final String PUSH_REGISTRATION_UPDATE = API + "PushRegistration/{registrationId}";

		// Occasions
		public static final String ACHIEVMENT_EARNERS = API + "Achievement/{ruleId}/Earners";
		public static final String AUTHENTICATION_CODE= API + "Authentication/Code";

		// Profile
		public static final String PROFILE = API + "Profile/{userId}";
		public static final String PROFILE_ACHIEVMENTS = API + "Profile/{userId}/Achievements";
		/**
		 * Carries a fixed paging query, so callers get offset 0 and limit 100 without adding
		 * parameters.
		 */
		public static final String PROFILE_DIRECT_REPORTS = API + "Profile/{userId}/DirectReports?offset=0&limit=100";
		public static final String PROFILE_ATTRIBUTES = API + "Profile/{userId}/Attributes";
		public static final String PROFILE_ACTIVITY = API + "Profile/{userId}/Activity";
		public static final String PROFILE_UPDATE_ATTRIBUTES = API + "Profile/UpdateAttributes";
		public static final String PROFILE_UPDATE_PASSWORD = API + "Profile/UpdatePassword";
		public static final String PROFILE_UPDATE_PROFILE_IMAGE = API + "Profile/UpdateProfileImage";

		// File upload
		public static final String FILE_UPLOAD =  API + "image/upload";
	}

	/**
	 * Read again from BIUtil on every `get`; this is how a refresh token stored by saveSession
	 * reaches later refresh requests.
	 */
	private String refreshToken;

	private static BIWebService instance;
	private Context context;

	/**
	 * Creates the instance lazily, but every call overwrites `context` and reruns setupService.
	 * The service therefore always runs with the context and stored tokens of the most recent
	 * caller.
	 */
	public static BIWebService get(Context _context) {
		if (instance == null) {
			instance = new BIWebService();
		}
		// A null context is only logged; it is still assigned and passed on to BIUtil and
		// BIDatabase.
		if (_context == null) {
			Log.d(TAG,"get: context: null");
		}
		instance.context = _context;
		instance.setupService();
		return instance;
	}

	/**
	 * Private so that instances come only from `get`; it turns on the base class's URL, JSON,
	 * request and error-code output flags.
	 */
	private BIWebService() {
		super();
		showURL = true;
		showJSON = true;
		showRequest = true;
		showErrorCodes = true;
	}

	private void setupService() {
		serviceProtocol = BIAppState.serviceProtocol;
		// Only the Development state selects the dev URL; every other state selects the production
		// URL.
		if(BIAppState.AppState == BIAppState.ApplicationState.Development) {
			serviceURL = BIAppState.serviceURLDev;
		}
		else {
			serviceURL = BIAppState.serviceURLProd;
		}

		BIUtil.get(context).getToken();
		// The session token is taken from BIAppState, not from the return value of the getToken
		// call above.
		setSessionToken(BIAppState.sessionToken);

		refreshToken = BIUtil.get(context).getRefreshToken();
		// The handler ignores its params and refreshes with no callback, so only saveSession
		// observes the result.
		setTokenRefreshHandlerAction((params) -> refreshToken());

		cacheCallback = new EMWSCacheCallback() {
			@Override
			public boolean cacheRouteResponse(String route, String response) {
				return BIDatabase.get(context).cacheResponseForUrl(route, response);
			}

			@Override
			public String getCachedResponseForRoute(String route) {
				return BIDatabase.get(context).getCachedResponseForUrl(route).getResponse();
			}
		};

		// Status 422 is handed to the base class's skip list; uploadImage recognises the same
		// status on its own by its reason phrase.
		setCodesToSkip(new Integer[]{422});

		Map<String, String> additionalHeaders = new HashMap<String, String>();
		// Built from the inherited `token` field at setup time; a token saved later by saveSession
		// reaches this header only on the next `get`.
		additionalHeaders.put("Authorization", "Bearer " + token);
		setAdditionalHeaders(additionalHeaders);
	}

	// region Authentication calls +++++++++++++++++++++++++++++++++++++++++++

	public void activate(ActivationReq req, Callback callback) {
		// On success the reply is parsed into ActivationRes and passed on; on failure the callback
		// receives null.
		basicPostRoute(req, BIRoutes.AUTHENTICATION, true,
				mCallback -> {
					ActivationRes resp = new Gson().fromJson((String) mCallback, ActivationRes.class);
					callback.callback(resp);
				}, mCallback -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}

	public void refreshToken() {
		refreshToken(null);
	}

	/**
	 * Posts the stored refresh token with the flag false, unlike the other calls. On success,
	 * saveSession runs before the callback, so the new tokens are already stored when the caller
	 * is notified.
	 */
	public void refreshToken(Callback callback) {

		RefreshTokenReq request = new RefreshTokenReq(refreshToken);

		basicPostRoute(request, BIRoutes.REFRESH_TOKEN, false, res -> {
			WebSession webSession = new Gson().fromJson((String) res, WebSession.class);

			saveSession(webSession);

			if (callback != null) {
				callback.callback(webSession);
			}
		}, res -> {
				if (callback != null) {
					callback.callback(null);
				}
		});
	}
	// endregion

	// region Activity calls +++++++++++++++++++++++++++++++++++++++++++++++++

	public void getActivity(String activityToGet, GetActivityReq getActivityReq, Callback callback) {
		// For example, activityToGet "Recent" gives "v2/Activity/Filter/Recent"; the callback
		// receives the activity list, not the wrapping response.
		String activityURL = BIRoutes.GET_ACTIVITY.replace("{activityFilter}", activityToGet);

		basicGetRoute(getActivityReq, activityURL, true, res -> {
			ActivityListRes resp = new Gson().fromJson((String) res, ActivityListRes.class);

			callback.callback(resp.getActivities());
		}, res -> {
			if (callback != null) {
				callback.callback(null);
			}
		});
	}
	/**
	 * Sends no request object; the callback receives only the filter list from
	 * ActivityFilterListRes.
	 */
	public void getActivityFilters(Callback callback) {
		basicGetRoute(null, BIRoutes.GET_ACTIVITY_FILTERS, true,
				res -> {
					ActivityFilterListRes resp = new Gson()
							.fromJson((String) res, ActivityFilterListRes.class);

					callback.callback(resp.getActivityFilters());
		}, res -> {
						if (callback != null) {
							callback.callback(null);
						}
		});
	}

	// endregion

	// region Comment calls ++++++++++++++++++++++++++++++++++++++++++++++++

	public void addComment(ActivityCommentModel activityComment, String id, Callback callback) {

		// Only the comment text is sent; the activity id travels in the URL.
		CommentReq commentReq = new CommentReq(activityComment.getCommentText());

		basicPostRoute(commentReq, getActivitySubUrl(id, BIRoutes.COMMENT),
				true, res -> {
					CommentRes resp = new Gson().fromJson((String) res, CommentRes.class);
					callback.callback(resp.getComment());
		}, res -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}

	public void editComment(ActivityCommentModel activityComment, String id, Callback callback) {
		CommentReq commentReq =new CommentReq(activityComment.getCommentText());

		// For id "42" and comment id "7" this builds "v2/Activity/42/Comment/7", the same shape as
		// MODIFY_COMMENT.
		basicPutRoute(commentReq, getActivitySubUrl(id, BIRoutes.COMMENT) + "/"
						+ activityComment.getId(), true, mCallback -> {
					CommentRes resp = new Gson().fromJson((String) mCallback, CommentRes.class);
					callback.callback(resp.getComment());
				}, mCallback -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}
	// endregion

	// region Like calls +++++++++++++++++++++++++++++++++++++++++++++++++++

	public void likeActivity(String activityId, Callback callback) {

		// Like and unlike use the same route and differ only by POST versus DELETE. Both report
		// null on success and on failure, so callers cannot tell the outcomes apart.
		String url = getActivitySubUrl(activityId, BIRoutes.LIKE);

		basicPostRoute(null, url, true,
				res -> {
					if (callback != null) {
						callback.callback(null);
					}
				}, res -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}

	public void unlikeActivity(String activityId, Callback callback) {

		String url = getActivitySubUrl(activityId, BIRoutes.LIKE);

		basicDeleteRoute(null, url, true,
				mCallback -> {
					if (callback != null) {
						callback.callback(null);
					}
				}, mCallback-> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}
	// endregion

	// region Share calls ++++++++++++++++++++++++++++++++++++++++++++++++++++

	public void shareActivity(ShareActivityReq shareActivityReq, String id, Callback callback) {
		// As with likes, the callback receives null whether or not the share succeeded.
		String url = getActivitySubUrl(id, BIRoutes.SHARE);
		basicPostRoute(shareActivityReq, url, true,
				res -> {
					if (callback != null) {
						callback.callback(null);
					}
				}, mCallback -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}

	// endregion

	// region User search calls +++++++++++++++++++++++++++++++++++++++++++++
	public void userSearch(String searchTerm, Callback callback) {
		// The fixed numbers 0 and 10 go into every search request along with the term.
		UserSearchReq userSearchReq = new UserSearchReq(searchTerm, 0, 10);

		basicGetRoute(userSearchReq, BIRoutes.USER_SEARCH, true,
				mCallback -> {
					UserSearchRes resp = new Gson().fromJson((String) mCallback, UserSearchRes.class);
					if (callback != null) {
						callback.callback(resp.getSearchUsers());
					}
				}, mCallback -> {
					if (callback != null) {
						callback.callback(null);
					}
				});
	}

	// private methods =====================================================

	// Fills the {activityId} placeholder of the given route
	private String getActivitySubUrl(String id, String routeBase) {
		// Replaces every occurrence of the placeholder; a null id makes String.replace throw
		// NullPointerException.
		return routeBase.replace("{activityId}", id);
	}

	/**
	 * Parses only the BaseRes envelope and returns its success flag.
	 */
	private boolean checkSuccessfulResponse(String responseString) {
		BaseRes resp = new Gson().fromJson(responseString, BaseRes.class);
		return resp.getSuccess();
	}

	/**
	 * Writes the new access token to the base session, to BIUtil storage and to the `token` field,
	 * in that order. The refresh token is saved alongside it.
	 */
	private void saveSession(WebSession session) {
		String newToken = session.getAccessToken();

		// A null or empty access token leaves every stored token unchanged.
		if (newToken == null || newToken.equals("")) {
			// No access token in the response
			Log.d("MCWebService saveToken", "Token has no value - error in previous call?");
			return;
		}
		setSessionToken(newToken);
		BIUtil.get(context).saveToken(newToken);
		BIUtil.get(context).saveRefreshToken(session.getRefreshToken());

		token = newToken;
	}

	/**
	 * Always returns null; any decoded text only goes to the Timber debug log.
	 */
	private String decodeJWT(String JWTEncoded) {
		String[] split = JWTEncoded.split(".");

		if (split.length> 1) {
			String encoded = split[1];
			if (encoded.length() % 4 != 0) {
				// Pads the Base64 segment to a multiple of four; for a length of 10, 10 % 4 = 2,
				// so two "=" characters are appended.
				int paddingNeeded = 4 - (encoded.length() % 4);
				for (int i = 0; i < paddingNeeded; i++) {
					encoded += "=";
				}
			}
			// Base64.DEFAULT is the standard alphabet, which the padding above is prepared for.
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);

			if (data != null) {
				String text = null;

				try {
					text = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (text != null && !text.equals("")) {
					Timber.d("decodeJWT: " + text);
				}
			}
		}
		return null;
	}

	// endregion

	/**
	 * Upload an image to the server
	 *
	 * @param imageRequest     Object with parameter name for the file and parameter value which is the path of the file
	 * @param serviceName Upload endpoint name as per API
	 * @param fieldName   Name of the image field as per API
	 * @param isFullSize  Whether the server should keep the full size image
	 * @param callback    Receives the uploaded image url, the error message or null
	 */
	public void uploadImage(final FormRequestPair imageRequest, final String serviceName, final String fieldName, final boolean isFullSize, Callback callback) {

		// doInBack performs the upload inside WebServiceTask, and its return value reaches
		// postExecute as `result`. That value is an image URL, an exception message (also a
		// String) or null.
		new WebServiceTask(context, new WebServiceCallback() {
			private FormRequestPair image = imageRequest;

			@Override
			public Object doInBack() {
				try {
					File fileUpload = new File(image.getParamValue());
					// The file part is always labelled image/jpeg whatever the file holds;
					// KeepFullSizeImage is sent as the text "true" or "false".
					RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
							.addFormDataPart(fieldName, fileUpload.getName(),
									RequestBody.create(MediaType.parse("image/jpeg"), fileUpload))
							.addFormDataPart("KeepFullSizeImage", Boolean.toString(isFullSize))
							.build();

					// The bearer token is read from `token` when the task runs, so a token saved
					// by saveSession before then is used.
					Request request = new Request.Builder()
							.url(getServiceUrl(serviceName))
							.post(body)
							.addHeader("content-type", body.contentType().toString())
							.addHeader("authorization", "Bearer " + token)
							.addHeader("cache-control", "no-cache")
							.addHeader("Accept", "application/json")
							.build();

					HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
					logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

					OkHttpClient client = new OkHttpClient.Builder().build();

					Response response = client.newCall(request).execute();

					// A 422 reply is recognised by its reason phrase and yields null before the
					// body is read.
					if (response.message().equals("Unprocessable Entity")) {
						return null;
					}

					String responseString = response.body().string();

					JsonObject jo = new Gson().fromJson(responseString, JsonObject.class);
					// Preference order is a non-empty urlFullSize, then url, then Url. For
					// {"urlFullSize":"","url":"a"} the result is "a"; with none of these keys the
					// method returns null.
					if (jo.get("urlFullSize") != null && !Objects.equals(jo.get("urlFullSize").getAsString(), "")) {
							return jo.get("urlFullSize").getAsString();
					} else if (jo.get("url") != null) {
						return jo.get("url").getAsString();
					} else if (jo.get("Url") != null) {
						return jo.get("Url").getAsString();
					}

				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}

				return null;
			}

			@Override
			public void postExecute(AsyncTask.Status status, Object result) {
				// Forwards the URL, message or null unchanged; a null callback drops the result.
				if (callback != null) {
					callback.callback(result);
				}
			}
		}, true).execute();
	}
}
