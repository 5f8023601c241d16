/*
 * Sends the app's log messages to a remote Socket.IO server through one shared instance. register
 * collects the package name, app version, OS release and ANDROID_ID, replaces any earlier socket
 * with a new connection, emits a "register" event and keeps the loggingId that the
 * "registerResponse" event brings back. log emits "log" events stamped with that id and silently
 * drops messages until the id has arrived, so register must run first. disconnect closes the
 * socket but leaves the stored id in place.
 */
package com.fenlavo.emoba.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.utils.AndroidLoggingHandler;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Manager;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EMRemoteLoggingService {

    private Socket mSocket;
    private static final String TAG = "EMRemoteLoggingService";
    /**
     * Stays null until the first "registerResponse" arrives. It is not cleared by disconnect or by
     * a new register call, so log keeps sending with the old id until a new response replaces it.
     */
    private String loggingId;

    /**
     * The server receives ordinal() rather than the name, so standard is 0, error 1 and verbose 5;
     * reordering or inserting constants changes the numbers sent.
     */
    public static enum RemoteLogType {
        standard,
        error,
        warning,
        info,
        debug,
        verbose
    }

    /**
     * Sent as its ordinal, so android goes out as 1.
     */
    public static enum OSType {
        ios,
        android
    }

    private static final EMRemoteLoggingService instance = new EMRemoteLoggingService();

    public static EMRemoteLoggingService getInstance() {
        return instance;
    }

    public void register(Context context) {
        register(context, null);
    }

    public void register(final Context context, final Callback callback) {
        String bundleIdentifier = context.getPackageName();
        Integer os_version = Build.VERSION.SDK_INT;
        String os_release_version = android.os.Build.VERSION.RELEASE;

        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // With versionCode 42 and versionName "1.2.0" the text becomes "42(1.2.0)". If the package
        // lookup fails, appVersion stays null and "0" is sent instead.
        String appVersionName = null;
        int appVersionCode = 0;
        String appVersion = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
            appVersion = appVersionCode + "(" + appVersionName + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Routes java.util.logging output through AndroidLoggingHandler and opens the socket
        // client's loggers to FINEST, so their connection traces reach the platform log.
        AndroidLoggingHandler.reset(new AndroidLoggingHandler());
        Logger.getLogger(Socket.class.getName()).setLevel(Level.FINEST);
        Logger.getLogger(Socket.class.getName()).setLevel(Level.FINEST);
        Logger.getLogger(Manager.class.getName()).setLevel(Level.FINEST);
        // off() removes every listener before the old socket is dropped, so calling register again
        // does not leave a second connection or a stale registerResponse handler behind.
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
        }
        try {
            mSocket = IO.socket("https://" + "logs.example" + ":3003");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mSocket.connect();

        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("appId", new JsonPrimitive(bundleIdentifier));
        jsonObject.add("appVersion", new JsonPrimitive(appVersion == null ? "0" : appVersion));
        jsonObject.add("osType", new JsonPrimitive(OSType.android.ordinal()));
        jsonObject.add("osVersion", new JsonPrimitive(os_release_version));
        jsonObject.add("deviceUUID", new JsonPrimitive(android_id));
        // The Gson tree is turned into text and re-parsed as an org.json JSONObject because emit
        // is given org.json objects here; log uses the same round trip.
        String jsonString = gson.toJson(jsonObject);
        try {
            JSONObject obj = new JSONObject(jsonString);
            //register
            mSocket.emit("register", obj);
            // The listener is attached after the emit and stays for the socket's life, so each
            // registerResponse on this socket overwrites loggingId and runs the callback again.
            mSocket.on("registerResponse", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JsonElement response = new Gson().toJsonTree(args);
                    // Gson serialises the args array by reflection, so this path relies on the
                    // first argument being a JSONObject whose inner map shows up as
                    // "nameValuePairs". If loggingId is missing there, getAsString throws inside
                    // the socket callback and the callback is not run.
                    loggingId = response.getAsJsonArray().get(0).getAsJsonObject().get("nameValuePairs").getAsJsonObject().get("loggingId").getAsString();
                    // run call back
                    if (callback != null) {
                        callback.callback(null);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void log(String message) {
        this.log(message, null, RemoteLogType.standard);
    }

    public void log(String message, Object data, RemoteLogType remoteLogType) {
        // Messages sent before registration completes are discarded, not queued.
        if (loggingId == null) return;
        Gson gson = new Gson();
        try {
            JsonObject jsonObject = new JsonObject();
            if (data != null) {
                // Arbitrary data is serialised by Gson reflection, and the field is left out
                // entirely when data is null.
                jsonObject.add("data", gson.toJsonTree(data));
            }
            jsonObject.add("loggingId", new JsonPrimitive(loggingId));
            jsonObject.add("message", new JsonPrimitive(message));
            jsonObject.add("logType", new JsonPrimitive(remoteLogType.ordinal()));
            String jsonString = gson.toJson(jsonObject);
            JSONObject obj = new JSONObject(jsonString);
            mSocket.emit("log", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        mSocket.disconnect();
    }
}
