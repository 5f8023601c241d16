package com.fenlavo.emoba.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.delegates.EMWSCacheCallback;
import com.fenlavo.emoba.delegates.WebServiceCallback;
import com.fenlavo.emoba.exceptions.InvalidTokenException;
import com.fenlavo.emoba.exceptions.NetworkException;
import com.fenlavo.emoba.exceptions.NotLoggedInException;
import com.fenlavo.emoba.exceptions.PageNotFoundException;
import com.fenlavo.emoba.models.reponse.BaseRes;
import com.fenlavo.emoba.utils.EML;
import com.fenlavo.emoba.utils.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom web service class
 */
public class EMWebService {

    private static final String CODE_OK = "OK";
    private static final String CODE_LOGIN_ERROR = "Login Error";
    private static final String TAG = EMWebService.class.getSimpleName();

    /**
     * Shared by every instance because it is static. Null or empty skips nothing. It is checked
     * before the status switch, so listing 401, 403 or 404 here makes them count as OK too.
     */
    private static Integer[] codesToSkip;
    public static boolean showRequest;
    public static boolean showURL;
    public static Boolean showJSON = false;

    public static boolean showJSONAsObject;
    public static boolean showErrorCodes;

    /**
     * Joined to serviceURL with "://", so it holds only the scheme name, such as "http" or
     * "https".
     */
    public String serviceProtocol = "http";
    public String serviceURL;
    public Boolean showWarnings = false;
    /**
     * Static, so one session token serves every instance. For requireLogin only null counts as
     * logged out. An empty token passes that check but adds no header.
     */
    public static String token;
    public Context context;
    public String defaultErrorMessage =
            "There was an issue communicating with the network, please try again later.";

    private Callback tokenRefreshHandlerAction;
    public static Boolean loggedIn = false;

    /**
     * When this map is non-empty it replaces the token and Cookie headers entirely. See
     * openConnection.
     */
    private Map<String, String> additionalHeaders = new HashMap<>();

    /**
     * Sets error response codes that should be treated as OK
     *
     * @param codes The array of codes to skip
     */
    public static void setCodesToSkip(Integer[] codes) {
        EMWebService.codesToSkip = codes;
    }

    /**
     * Returns the service URL for the given route
     *
     * @param route The API route
     * @return String
     */
    public String getServiceUrl(String route) {
        return serviceProtocol + "://" + serviceURL + "/" + route;
    }

    /**
     * Returns the URL for the given route and params
     *
     * @param route         The API route
     * @param useServiceUrl Boolean flag to build the URL through getServiceUrl or not. In both
     *                      cases the URL will be in the following format:
     *                      "serviceProtocol://serviceURL/route".
     * @param params        The parameters to append to the end of the URL
     * @return String
     */
    public String getURLRequest(String route, boolean useServiceUrl,
                                Map<String, Object> params) {

        // Only the first branch follows a subclass override of getServiceUrl. The second always
        // uses the fields directly.
        String requestString = useServiceUrl ? getServiceUrl(route) :
                serviceProtocol + "://" + serviceURL + "/" + route;

        boolean isFirst = true;
        // params must not be null, and an empty map returns the bare URL. Keys and values are
        // appended as given, without encoding, and a null value becomes "null". For example,
        // {page=2} gives ".../route?page=2". The order follows the map's iteration order.
        for (String key : params.keySet()) {
            requestString +=
                    (isFirst ? "?" : "&") + key + "=" + params.get(key);

            if (isFirst) {
                isFirst = false;
            }
        }

        return requestString;
    }

    /**
     * Sets the session token for the application
     *
     * @param newToken The new token to set
     */
    public static void setSessionToken(String newToken) {
        token = newToken;
    }

    /**
     * Writes the given object to the given connection
     *
     * @param connection The connection to write to
     * @param object     The object to write
     */
    private static void write(HttpURLConnection connection, Object object)
            throws NetworkException {

        try {
            if (object instanceof String) {
                // Encoded with the platform default charset.
                byte[] data = ((String) object).getBytes();
                // Must be set before getOutputStream opens the stream. The length counts bytes,
                // not characters, and it fixes Content-Length so the body is not buffered.
                connection.setFixedLengthStreamingMode(data.length);
                connection.getOutputStream().write(data);
            } else {
                // Non-String bodies are serialised with Gson and sent back through the String
                // branch, so recursion is at most one level deep.
                String json = new Gson().toJson(object);
                if (showRequest)
                    Log.d(TAG, "[URL: " +
                            getUrlString(connection.getURL().toString()) +
                            ", REQUEST: " + json + "]");
                write(connection, json);
            }
        } catch (IOException exception) {
            throw new NetworkException("unable to write data!", exception);
        }
    }

    /**
     * Handles non-successful response codes on the given connection
     * Also prints error codes if EMWebService.showErrorCodes is true
     *
     * @param connection The connection to handle
     * @return String "OK" if the code was OK or skipped, "Login Error" for a 401
     * @throws NetworkException      Thrown if the response code cannot be read
     * @throws InvalidTokenException Thrown for a 403
     * @throws PageNotFoundException Thrown for a 404
     */

    private static String processResponseCode(HttpURLConnection connection) throws Exception {

        try {
            int code = connection.getResponseCode();

            if (EMWebService.showErrorCodes && code != 200) {
                Log.d(TAG, "[URL: " +
                        getUrlString(connection.getURL().toString()) +
                        ", ERROR CODE: " + code + ", MSG: " +
                        connection.getResponseMessage() + "]");
            }

            // A skipped code returns OK before any of the mappings below apply.
            if (codesToSkip != null && codesToSkip.length > 0) {
                for (int skipCode : codesToSkip) {
                    if (code == skipCode) return CODE_OK;
                }
            }

            // Only 200 counts as success. 201, 204 and every other code reach the default branch
            // and throw unless they are listed in codesToSkip.
            switch (code) {
                case 200:
                    return CODE_OK;
                // 401 is returned rather than thrown. The put, post and delete requests turn it
                // into a failed BaseRes JSON.
                case 401:
                    return CODE_LOGIN_ERROR;
                case 403:
                    throw new InvalidTokenException();
                case 404:
                    throw new PageNotFoundException();
                default:
                    if (EMWebService.showErrorCodes) {
                        Log.d(TAG, "[URL: " +
                                getUrlString(connection.getURL().toString()) +
                                ", ERROR CODE: " + code + ", MSG: " +
                                connection.getResponseMessage() + "]");
                    }
                    // A plain Exception, not a NetworkException, so callers that catch only
                    // NetworkException will not see it.
                    throw new Exception("Unknown Error");
            }
        } catch (IOException exception) {
            throw new NetworkException("unable to read response code", exception);
        }
    }

    /**
     * A basic method for reading the response string from a connection
     *
     * @param connection The connection to read from
     * @return String
     */
    private static String read(HttpURLConnection connection)
            throws NetworkException {

        StringBuilder stringBuilder = new StringBuilder();
        byte[] buffer = new byte[1000];

        try {
            // HttpURLConnection serves the body here only for non-error statuses, so error
            // response bodies are never read by this method.
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int bytes = stream.read(buffer);

            while (bytes != -1) {
                output.write(buffer, 0, bytes);

                bytes = stream.read(buffer);
            }

            stringBuilder.append(output.toString());
            stream.close();
        } catch (IOException exception) {
            throw new NetworkException("unable to read data", exception);
        }

        if (showJSON) {
            Log.d(TAG, "Response JSON: [URL: " +
                    getUrlString(connection.getURL().toString()) +
                    "] ------------------------------");

            if (showJSONAsObject) EML.printJSON(stringBuilder.toString());
            else EML.printLongString("JSON: ", stringBuilder.toString());

            Log.d(TAG, "Response JSON: [URL: " +
                    getUrlString(connection.getURL().toString()) +
                    "] ------------------------------");
        }
        return stringBuilder.toString();
    }

    /**
     * Sets the additional headers to be added to all web requests
     *
     * @param headers Map<String, String> of the header key/values
     */
    public void setAdditionalHeaders(Map<String, String> headers) {
        // Replaces rather than merges. Passing an empty map brings back the token and Cookie
        // headers. The argument must not be null.
        additionalHeaders.clear();
        additionalHeaders.putAll(headers);
    }

    /**
     * Returns the url string to be used to track api requests in the log
     *
     * @param urlString The url string
     * @return String
     */
    private static String getUrlString(String urlString) {

        Pattern first = Pattern.compile(".+/(.+/.+)$");
        Pattern second = Pattern.compile(".+/(.+)/.+$");

        Matcher baseMatcher = first.matcher(urlString);
        return baseMatcher.find() ? baseMatcher.group(1) : urlString;
    }

    /**
     * Opens a connection with the given method and route
     *
     * @param httpMethod   The http method to use (ie "GET", "POST", etc)
     * @param routeString  The route to open
     * @param requireLogin Tells whether or not the user must be logged in prior to sending the request
     * @return (HttpURLConnection)
     * @throws NetworkException     Thrown if a connection problem occurs
     * @throws NotLoggedInException Thrown if login is required and no token has been set
     */
    private HttpURLConnection openConnection(String httpMethod, String routeString,
                                             boolean requireLogin)
            throws NetworkException, NotLoggedInException {

        try {
            URL url = new URL(routeString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod);

            // Checked before any network I/O. openConnection does not send anything, so no request
            // leaves when this throws.
            if (requireLogin && token == null) throw new NotLoggedInException();

            // Additional headers take precedence. While any are set, neither the token header nor
            // the Cookie header is sent.
            if (additionalHeaders.size() > 0) {
                for (Map.Entry<String, String> pair : additionalHeaders.entrySet()) {
                    connection.setRequestProperty(pair.getKey(), pair.getValue());
                }
            } else if (token != null) {
                if (!token.equals("")) {
                    // The session token travels in the "www-authenticate" header.
                    connection.setRequestProperty("www-authenticate", token);
                }
                Log.d(TAG, "openConnection: COOKIE: " + (getCookie() != null ? "[set]" : null));
                // getCookie returns null here, so a Cookie header is only added when a subclass
                // overrides it.
                if (getCookie() != null) {
                    connection.setRequestProperty("Cookie", getCookie());
                }
            }

            // A default only. The put, post and delete requests override it with text/plain when
            // they send a String body.
            connection.setRequestProperty("Content-Type", "application/json");
            return connection;
        } catch (IOException exception) {
            throw new NetworkException("unable to open connection", exception);
        }
    }

    public String getCookie() {
        return null;
    }

    /**
     * Returns whether or not the network is available
     *
     * @return boolean
     */
    private boolean isNetworkAvailable() {
        // context must be set before this is called. A missing ConnectivityManager is treated as
        // offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager
                .getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sets the handler action to call when a request returns the response message "Unauthorized"
     *
     * @param handler The callback to call
     */
    public void setTokenRefreshHandlerAction(Callback handler) {
        tokenRefreshHandlerAction = handler;
    }

    /**
     * Retrieves and returns a string from the given route
     *
     * @param route The api route to call
     * @return String (UI Thread Blocking)
     */
    public String getRequest(String route) throws Exception {
        // No query params, and login is required.
        return getRequest(route, null, true);
    }

    /**
     * Retrieves and returns a string from the given route
     *
     * @param route        The api route to call
     * @param params       The query parameters to append to the URL
     * @param requireLogin Tells whether or not the user must be logged in prior to sending the request
     * @return String (UI Thread Blocking)
     */
    public String getRequest(String route, Object params, boolean requireLogin)
            throws Exception {

        String urlString = buildQueryParams(route, params);

        if(showURL) Log.d(TAG, "GET: URL: " + urlString);

        HttpURLConnection connection = openConnection("GET", urlString,
                requireLogin);

        try {
            // Validates the status first. 403, 404 and unknown codes throw from here, and the
            // returned text is ignored.
            processResponseCode(connection);
            // Matches the HTTP reason phrase, not the code. With a refresh handler set, the
            // handler runs and null is returned. Without one, the plain text "Unauthorized" is
            // returned, which the basic*Route callers treat as an error because it is not JSON.
            if (connection.getResponseMessage().equals("Unauthorized")) {
                if (tokenRefreshHandlerAction != null) {
                    tokenRefreshHandlerAction.callback(null);
                    return null;
                } else {
                    return connection.getResponseMessage();
                }
            }
            String response = read(connection);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the query params and adds to url
     *
     * @param urlString url string to add query params to
     * @param params   object containing params to add to query
     */
    private String buildQueryParams(String urlString, Object params) {
        // A null params object leaves the URL unchanged.
        if (params == null) return urlString;

        Uri.Builder builder = Uri.parse(urlString).buildUpon();

        // Only fields declared on the params class itself are read, not inherited ones. A field
        // that cannot be accessed throws IllegalAccessException, is logged, and is left out.
        Field[] fields = params.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // Null values and values whose text is empty are left out. Uri.Builder encodes the
                // rest. For example, fields q="a b" and page=null give "?q=a%20b".
                if (field.get(params) != null && !String.valueOf(field.get(params)).equals(""))
                builder.appendQueryParameter(field.getName(), String.valueOf(field.get(params)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return builder.build().toString();
    }

    /**
     * Retrieves and returns a string from the given route using the put http method
     *
     * @param route The api route to call
     * @param data  The data to send
     * @return String (UI Thread Blocking)
     */
    public String putRequest(String route, Object data, boolean requireLogin)
            throws Exception {

        // route must already be a full URL, because openConnection passes it to new URL unchanged.
        // The same holds for post and delete.
        if(showURL) Log.d(TAG, "PUT: URL: " + route);

        HttpURLConnection connection = openConnection("PUT", route, requireLogin);

        try {
            if (data != null) {
                // Must be set before write opens the output stream.
                connection.setDoOutput(true);

                if (data instanceof String) connection.setRequestProperty("Content-Type",
                        "text/plain");
                else connection.setRequestProperty("Content-Type", "application/json");

                write(connection, data);
            } else {
                // An empty body is announced explicitly.
                connection.setRequestProperty("Content-Length", "0");
            }

            // Reading the reason phrase sends the request. An "Unauthorized" phrase short-circuits
            // here, before processResponseCode maps 401.
            if (connection.getResponseMessage().equals("Unauthorized")) {
                if (tokenRefreshHandlerAction != null) {
                    tokenRefreshHandlerAction.callback(null);
                    return null;
                } else {
                    return connection.getResponseMessage();
                }
            }

            // Only 200 or a skipped code reach the read. 401 goes to the else branch, and any
            // other code has already thrown.
            if (processResponseCode(connection).equals(CODE_OK)) {
                String response = read(connection);
                // The body must parse as a JSON object. A "success": true flag is added unless
                // "success" or "Success" already exists, so callers can test one key. For example,
                // {"id":5} becomes {"id":5,"success":true}.
                JsonObject obj = new Gson().fromJson(response, JsonObject.class);
                if(!obj.has("success") && !obj.has("Success")) {
                    obj.add("success", new JsonPrimitive(true));
                }
                response = new Gson().toJson(obj);
                return response;
            } else {
                // Reached only for 401.
                return new Gson().toJson(new BaseRes(false, CODE_LOGIN_ERROR, null));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     *
     * @param route The api route to call
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route) throws Exception {
        // Login required, no body and no cache.
        return postRequest(route, null);
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     *
     * @param route The api route to call
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route, boolean requireLogin) throws Exception {
        return postRequest(route, null, requireLogin, null);
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     *
     * @param route The api route to call
     * @param data  The data to send
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route, Object data) throws Exception {
        return postRequest(route, data, true, null);
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     * Returns the cached response for the route when the network is unavailable and a cached
     * response exists, otherwise performs the request and caches its response
     *
     * @param route The api route to call
     * @param data  The data to send
     * @param cache EMWSCache to use as the local cache for the app
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route, Object data, EMWSCacheCallback cache) throws Exception {
        // Both branches send with requireLogin false. When online, the response is fetched and
        // cached.
        String cachedResponse;
        if(isNetworkAvailable()) {
            return postRequest(route, data, false, cache, null);
        }else{
            // cache must not be null, and this lookup must return a non-null string. An empty
            // string means no entry, so the request is tried even while offline.
            cachedResponse = cache.getCachedResponseForRoute(getUrlString(route).replace("api/", ""));
            if(cachedResponse.equals("")) {
                return postRequest(route, data, false, cache, null);
            }else{
                return cachedResponse;
            }
        }
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     * Sets a cache for the web request, keyed by the route name
     *
     * @param route The api route to call
     * @param data  The data to send
     * @param cache EMWSCache to use as the local cache for the app
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route, Object data, boolean requireLogin, EMWSCacheCallback cache)
            throws Exception {
        return postRequest(route, data, requireLogin, cache,null);
    }

    /**
     * Retrieves and returns a string from the given route using the post http method
     * Sets a cache for the web request. Without a filter key only the route name is used as the
     * cache key, otherwise the route name + "|" + the filter key
     *
     * @param route     The api route to call
     * @param data      The data to send
     * @param cache     EMWSCache to use as the local cache for the app
     * @param filterKey Optional key appended to the cache key
     * @return String (UI Thread Blocking)
     */
    public String postRequest(String route, Object data, boolean requireLogin, EMWSCacheCallback cache,
                              String filterKey)
            throws Exception {

        if(showURL) Log.d(TAG, "POST: URL: " + route);
        HttpURLConnection connection = openConnection("POST", route, requireLogin);
        try {
            if (data != null) {
                connection.setDoOutput(true);

                if (data instanceof String) connection.setRequestProperty("Content-Type",
                        "text/plain");
                else connection.setRequestProperty("Content-Type", "application/json");

                write(connection, data);
            } else {
                connection.setRequestProperty("Content-Length", "0");
            }

            // Logs only whether a token is set, never its value.
            Log.d(TAG, "getRequest: token: " + (token != null ? "[set]" : null));

            if (connection.getResponseMessage().equals("Unauthorized")) {
                if (tokenRefreshHandlerAction != null) {
                    tokenRefreshHandlerAction.callback(null);
                    return null;
                } else {
                    return connection.getResponseMessage();
                }
            }

            if (processResponseCode(connection).equals(CODE_OK)) {
                String response = read(connection);
                if(cache != null) {
                    // Set any cache values
                    String cacheKey = getUrlString(route).replace("api/", "");
                    if(filterKey != null && !filterKey.equals("")) cacheKey += "|" + filterKey;
                    // The raw body is cached before the success flag is added, so cached responses
                    // do not carry the added flag.
                    cache.cacheRouteResponse(cacheKey, response);
                }
                JsonObject obj = new Gson().fromJson(response, JsonObject.class);
                if(!obj.has("success") && !obj.has("Success")) {
                    obj.add("success", new JsonPrimitive(true));
                }
                response = new Gson().toJson(obj);
                return response;
            } else {
                return new Gson().toJson(new BaseRes(false, CODE_LOGIN_ERROR, null));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Retrieves and returns a string from the given route using the delete http method
     *
     * @param route The api route to call
     * @param data  Decides the content type header; it is not written to the request body
     * @return String (UI Thread Blocking)
     */
    public String deleteRequest(String route, Object data, boolean requireLogin) throws Exception {

        if(showURL) Log.d(TAG, "DELETE: URL: " + route);

        HttpURLConnection connection = openConnection("DELETE", route,
                requireLogin);

        try {
            if (data != null) {
                connection.setDoOutput(true);

                if (data instanceof String) connection.setRequestProperty("Content-Type",
                        "text/plain");
                else connection.setRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestProperty("Content-Length", "0");
            }

            // The body from data is never written, so the request is sent headerless of content
            // apart from Content-Type.
            connection.connect();

            if (connection.getResponseMessage().equals("Unauthorized")) {
                if (tokenRefreshHandlerAction != null) {
                    tokenRefreshHandlerAction.callback(null);
                    return null;
                } else {
                    return connection.getResponseMessage();
                }
            }

            if (processResponseCode(connection).equals(CODE_OK)) {
                String response = read(connection);
                // Unlike put and post, an empty body is allowed and returned as it is. A body that
                // Gson parses to null is also returned unchanged.
                if(response != null && !response.equals("")) {
                    JsonObject obj = new Gson().fromJson(response, JsonObject.class);
                    if(obj != null) {
                        if (!obj.has("success") && !obj.has("Success")) {
                            obj.add("success", new JsonPrimitive(true));
                        }
                        response = new Gson().toJson(obj);
                    }
                }
                return response;
            } else {
                return new Gson().toJson(new BaseRes(false, CODE_LOGIN_ERROR, null));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Execute a basic post method to the service url + route, passing in the given request
     *
     * @param request               The object that should be passed in as the request parameter
     * @param route                 The API route to be appended to the service url
     * @param showActivityIndicator Boolean determining if the activity indicator should be shown
     *                              while loading
     * @param successHandler        The callback to call when the method is successfully executed
     * @param errorHandler          The callback to call when an error with the execution occurs
     */
    public void basicPostRoute(final Object request, final String route,
                               boolean showActivityIndicator,
                               final Callback successHandler, final Callback errorHandler) {

        // Posts with requireLogin false and no cache. Any exception becomes its message string.
        WebServiceTask webServiceTask = new WebServiceTask(context,
                new WebServiceCallback() {

                    @Override
                    public String doInBack() {

                        try {
                            return postRequest(route, request, false, null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return exception.getMessage();
                        }
                    }

                    @Override
                    public void postExecute(AsyncTask.Status status, Object result) {
                        // Valid JSON goes to successHandler and any other string goes to
                        // errorHandler. A null result, from a token refresh or an exception with
                        // no message, reaches neither handler.
                        if (result instanceof String) {
                            String jsonResult = (String) result;
                            if (JSONUtils.isJSONValid(jsonResult)) {
                                if (successHandler != null) successHandler.callback(result);
                            } else {
                                if(context != null) Log.d(TAG, route + " Error");
                                if (errorHandler != null) errorHandler.callback(result);
                            }
                        }
                    }
                }, showActivityIndicator);

        // Runs on the shared thread pool, so tasks may overlap instead of running one after
        // another.
        webServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Execute a basic get method to the service url + route, passing in the given request
     *
     * @param request               The object that should be passed in as the request parameter
     * @param route                 The API route to be appended to the service url
     * @param showActivityIndicator Boolean determining if the activity indicator should be shown
     *                              while loading
     * @param successHandler        The callback to call when the method is successfully executed
     * @param errorHandler          The callback to call when an error with the execution occurs
     */
    public void basicGetRoute(final Object request, final String route,
                              final boolean showActivityIndicator,
                              final Callback successHandler, final Callback errorHandler) {

        WebServiceTask webServiceTask = new WebServiceTask(context,
                new WebServiceCallback() {

                    @Override
                    public String doInBack() {

                        try {
                            // The request object's fields become query parameters, and login is
                            // required.
                            return getRequest(route, request, true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return exception.getMessage();
                        }
                    }

                    @Override
                    public void postExecute(AsyncTask.Status status, Object result) {
                        if (result instanceof String) {
                            final String jsonResult = (String) result;
                            if (JSONUtils.isJSONValid(jsonResult)) {
                                if (successHandler != null) successHandler.callback(result);
                            } else {
                                if(context != null) Log.d(TAG, route + " Error");
                                if (errorHandler != null) errorHandler.callback(result);
                            }
                        }
                    }
                }, showActivityIndicator);

        webServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Execute a basic put method to the service url + route, passing in the given request
     *
     * @param request               The object that should be passed in as the request parameter
     * @param route                 The API route to be appended to the service url
     * @param showActivityIndicator Boolean determining if the activity indicator should be shown
     *                              while loading
     * @param successHandler        The callback to call when the method is successfully executed
     * @param errorHandler          The callback to call when an error with the execution occurs
     */
    public void basicPutRoute(final Object request, final String route,
                              final boolean showActivityIndicator,
                              final Callback successHandler, final Callback errorHandler) {

        WebServiceTask webServiceTask = new WebServiceTask(context,
                new WebServiceCallback() {

                    @Override
                    public String doInBack() {

                        try {
                            // Login is required, and the request object becomes the JSON or text
                            // body.
                            return putRequest(route, request, true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return exception.getMessage();
                        }
                    }

                    @Override
                    public void postExecute(AsyncTask.Status status, Object result) {
                        if (result instanceof String) {
                            final String jsonResult = (String) result;
                            if (JSONUtils.isJSONValid(jsonResult)) {
                                if (successHandler != null) successHandler.callback(result);
                            } else {
                                if(context != null) Log.d(TAG, route + " Error");
                                if (errorHandler != null) errorHandler.callback(result);
                            }
                        }
                    }
                }, showActivityIndicator);

        webServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Execute a basic delete method to the service url + route, passing in the given request
     *
     * @param request               The object that should be passed in as the request parameter
     * @param route                 The API route to be appended to the service url
     * @param showActivityIndicator Boolean determining if the activity indicator should be shown
     *                              while loading
     * @param successHandler        The callback to call when the method is successfully executed
     * @param errorHandler          The callback to call when an error with the execution occurs
     */
    public void basicDeleteRoute(final Object request, final String route,
                                 final boolean showActivityIndicator,
                                 final Callback successHandler, final Callback errorHandler) {

        WebServiceTask webServiceTask = new WebServiceTask(context,
                new WebServiceCallback() {

                    @Override
                    public String doInBack() {

                        try {
                            // The request object only chooses the Content-Type, and login is
                            // required.
                            return deleteRequest(route, request, true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return exception.getMessage();
                        }
                    }

                    @Override
                    public void postExecute(AsyncTask.Status status, Object result) {
                        if (result instanceof String) {
                            final String jsonResult = (String) result;
                            if (JSONUtils.isJSONValid(jsonResult)) {
                                if (successHandler != null) successHandler.callback(result);
                            } else {
                                if(context != null) Log.d(TAG, route + " Error");
                                if (errorHandler != null) errorHandler.callback(result);
                            }
                        }
                    }
                }, showActivityIndicator);

        webServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
