/*
 * Keeps login, user, notification, push-registration, form-settings, recent-search and app-version
 * data in one SharedPreferences file, and copies several values into BIAppState and BIWebService
 * fields so other code can read them without touching storage. Callers reach the single instance
 * through get(context), which must get a non-null context before any storage method runs, because
 * the preferences and context are set only there. Objects are stored as Gson JSON strings, and
 * recent searches as one comma-joined string. It also writes bitmaps to image files and calls the
 * REST API to create, update and delete the push registration id.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.models.FormSettingsList;
import com.fenlavo.brandintegrity.models.NotificationSettings;
import com.fenlavo.brandintegrity.models.SimpleUserModel;
import com.fenlavo.brandintegrity.models.User;
import com.fenlavo.brandintegrity.models.request.UpdatePushNotificationReq;
import com.fenlavo.brandintegrity.models.response.CreatePushNotificationRegistrationIdRes;
import com.fenlavo.brandintegrity.models.response.UpdatePushNotificationRegistrationIdRes;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.models.FileType;
import com.fenlavo.emoba.utils.EMAppDetailUtils;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class BIUtil {
    private static final String TAG = BIUtil.class.getSimpleName();
    /**
     * Each key names one stored value. The save, get and clear methods below read, write and
     * remove values through these same keys.
     */
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String PUSH_REGISTRATION_ID = "pushRegistrationId";
    private static final String LOGGED_IN = "loggedIn";
    private static final String USER = "user";
    private static final String NOTIFICATION_SETTINGS = "notificationSettings";
    private static final String NOTIFICATION_COUNT = "notificationCount";
    private static final String LAST_APP_VERSION = "lastAppVersion";

    private static final String FORM_SETTINGS = "formSettings";
    private static final String RECENT_SEARCH = "recentSearches";

    /*
    Todo:
    Perhaps rename this to EMSharedPreferences / utility for whoever uses it
     */
    private SharedPreferences sharedPref;
    /**
     * Holds the context from the latest get call with a non-null context. checkLoggedIn uses it
     * for the device id, and getOutputMediaFile uses it for the image directory.
     */
    private Context context;

    /**
     * Single shared instance, created lazily on the first call to get.
     */
    private static BIUtil instance;

    /**
     * Upper bound on entries kept by saveRecentSearches. When a new term arrives and the list is
     * full, the oldest entry is dropped.
     */
    private final int MAX_RECENT_SEARCH_SIZE = 10;
    public String currentDeviceToken;

    public boolean didRegisterForPush = false;

    private BIUtil(){
    }

    /**
     * Returns the single instance, creating it on first use. Each call with a non-null context
     * replaces the stored context and reopens the preferences file named by the
     * shared_preference_key string resource. A null context keeps the earlier ones, so the first
     * call must pass a real context before any storage method is used.
     */
    public static BIUtil get(Context context){
        if (instance == null){
            instance = new BIUtil();
        }
        if (context != null){
            instance.context = context;
            instance.sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.shared_preference_key), Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Writes the token both to BIAppState.sessionToken and to storage. A null token changes
     * neither and is only logged.
     */
    public void saveToken(String token){
        if (token != null){
            BIAppState.sessionToken = token;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(SESSION_TOKEN, BIAppState.sessionToken);
            editor.apply();
        } else {
            Timber.d("token is null");
        }
    }

    /**
     * Reloads the token from storage into BIAppState, overwriting any in-memory value. Returns
     * null when nothing is saved.
     */
    public String getToken(){
        BIAppState.sessionToken = sharedPref.getString(SESSION_TOKEN, null);
        return BIAppState.sessionToken;
    }

    /**
     * Unlike the session token, the refresh token has no in-memory copy. It lives only in storage.
     */
    public void saveRefreshToken(String token){
        if (token != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(REFRESH_TOKEN, token);
            editor.apply();
        } else {
            Timber.d("token is null");
        }
    }

    public String getRefreshToken(){
        return sharedPref.getString(REFRESH_TOKEN, null);
    }

    /**
     * Removes both tokens from storage only. BIAppState.sessionToken keeps its in-memory value
     * until getToken runs again.
     */
    public void clearTokens(){
        sharedPref.edit().remove(REFRESH_TOKEN).apply();
        sharedPref.edit().remove(SESSION_TOKEN).apply();
    }

    /**
     * Restores login state from storage by reading the logged-in flag into BIWebService.loggedIn.
     * When the flag is set, it reloads the session token into BIAppState and the user into
     * BIAppState.currUser; the refresh token read here is discarded. The device ANDROID_ID is
     * copied into BIAppState.uuid whether or not the user is logged in, and this needs the context
     * set by get.
     */
    public Boolean checkLoggedIn(){
        BIWebService.loggedIn = sharedPref.getBoolean(LOGGED_IN, false);
        if (BIWebService.loggedIn){
            getToken();
            getRefreshToken();
            loadUser();
        }

        BIAppState.uuid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return BIWebService.loggedIn;
    }

    /**
     * Marks the session logged in, both in storage and in BIWebService, and then persists
     * BIAppState.currUser. Assign currUser before this call; otherwise only a log line is written
     * for the user.
     */
    public void setLoggedIn(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(LOGGED_IN, true);
        editor.apply();
        BIWebService.loggedIn = true;
        saveUser();
    }

    /**
     * Removes only the logged-in flag and the session token. The refresh token, user records and
     * other data stay in storage; clearLS removes most of them.
     */
    public void setLoggedOut(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(LOGGED_IN);
        editor.remove(SESSION_TOKEN);
        editor.apply();
        BIWebService.loggedIn = false;
    }

    /**
     * Serializes BIAppState.currUser to JSON under the USER key. Nothing is written when it is
     * null.
     */
    public void saveUser(){
        if (BIAppState.getInstance().currUser != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String usr_json = gson.toJson(BIAppState.getInstance().currUser);
            editor.putString(USER, usr_json);
            editor.apply();
        }
        else {
            Log.d(TAG, "user obj is null");
        }
    }

    /**
     * Restores BIAppState.currUser from the saved JSON. When nothing is saved, currUser keeps its
     * current value.
     */
    public void loadUser(){
        String user_str = sharedPref.getString(USER, null);
        if (user_str != null){
            Gson gson = new Gson();
            User usr = gson.fromJson(user_str, User.class);
            //set the global variable here
            BIAppState.getInstance().currUser = usr;
        }
        else {
            Timber.d("user info not saved");
        }
    }

    private static final String SIMPLE_USER = "simpleUser";
    /**
     * Stores the model both in BIAppState.currUserModel and as JSON under SIMPLE_USER. A null
     * argument changes neither and is only logged.
     */
    public void saveSimpleUser(SimpleUserModel simpleUser){
        if (simpleUser != null){
            BIAppState.getInstance().currUserModel = simpleUser;
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String usr_json = gson.toJson(simpleUser);
            editor.putString(SIMPLE_USER, usr_json);
            editor.apply();
        }
        else {
            Log.d(TAG, "user obj is null");
        }
    }

    /**
     * Decodes the saved model into BIAppState.currUserModel and returns that field. If nothing is
     * saved, it returns whatever currUserModel already holds, which may be null.
     */
    public SimpleUserModel getSimpleUser(){
        String user_str = sharedPref.getString(SIMPLE_USER, null);
        if (user_str != null){
            Gson gson = new Gson();
            SimpleUserModel usr = gson.fromJson(user_str, SimpleUserModel.class);
            //set the global variable here
            BIAppState.getInstance().currUserModel = usr;
        }
        else {
            Timber.d("simple user info not saved");
        }
        return BIAppState.getInstance().currUserModel;
    }

    public void clearUser(){
        sharedPref.edit().remove(USER).apply();
    }

    public void clearSimpleUser(){
        sharedPref.edit().remove(SIMPLE_USER).apply();
    }

    /**
     * The count is stored as given, with no range check. getNotificationCount returns 0 when
     * nothing has been saved.
     */
    public void saveNotificationCount(int count){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NOTIFICATION_COUNT, count);
        editor.apply();
    }

    public int getNotificationCount(){
        return sharedPref.getInt(NOTIFICATION_COUNT, 0);
    }
    

    /**
     * Unlike the other save methods, this one has no null check. A null argument sets
     * BIAppState.notificationSettings to null, and Gson stores the JSON text null, which
     * getNotificationSettings later decodes back to null.
     */
    public void saveNotificationSettings(NotificationSettings settings){
        BIAppState.getInstance().notificationSettings = settings;
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String settings_json = gson.toJson(settings);
        editor.putString(NOTIFICATION_SETTINGS, settings_json);
        editor.apply();
    }

    /**
     * Decodes a new object from storage on each call and does not update BIAppState. Returns null
     * when nothing is saved.
     */
    public NotificationSettings getNotificationSettings(){
        String setting_str = sharedPref.getString(NOTIFICATION_SETTINGS, null);
        if (setting_str != null){
            Gson gson = new Gson();
            NotificationSettings setting = gson.fromJson(setting_str, NotificationSettings.class);
            return setting;
        }else {
            return null;
        }
    }

    public void clearNotificationSettings(){
        sharedPref.edit().remove(NOTIFICATION_SETTINGS).apply();
    }

    /**
     * Saves the id both to BIAppState.pushRegistrationId and to storage. A null id changes
     * neither.
     */
    public void savePushRegistrationId(String id){
        if (id != null){
            BIAppState.pushRegistrationId = id;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PUSH_REGISTRATION_ID, BIAppState.pushRegistrationId);
            editor.apply();
        } else {
            Timber.d("registrationId is null");
        }
    }

    /**
     * Reloads the id from storage, overwriting BIAppState.pushRegistrationId. The update and
     * delete calls below use this to fill a null in-memory id.
     */
    public String getPushRegistrationId(){
        BIAppState.pushRegistrationId = sharedPref.getString(PUSH_REGISTRATION_ID, null);
        return BIAppState.pushRegistrationId;
    }

    /**
     * Clears storage only. BIAppState.pushRegistrationId keeps its value.
     */
    public void clearPushRegistrationId(){
        sharedPref.edit().remove(PUSH_REGISTRATION_ID).apply();
    }

    /**
     * Form settings are kept only in storage, with no BIAppState copy. A null list is only logged.
     */
    public void saveFormSettings(FormSettingsList settingList){
        if (settingList != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String setting_json = gson.toJson(settingList);
            editor.putString(FORM_SETTINGS, setting_json);
            editor.apply();
        }
        else {
            Log.d(TAG, "formSettings obj is null");
        }
    }

    /**
     * Decodes a new list from storage on each call. Returns null when nothing is saved.
     */
    public FormSettingsList getFormSettings(){
        String setting_str = sharedPref.getString(FORM_SETTINGS, null);
        if (setting_str != null){
            Gson gson = new Gson();
            FormSettingsList settingList = gson.fromJson(setting_str, FormSettingsList.class);
            return settingList;
        }
        else {
            Timber.d("formSettings not saved");
            return null;
        }
    }

    public void removeFormSettings(){
        sharedPref.edit().remove(FORM_SETTINGS).apply();
    }

    /**
     * Keeps a most-recent-first list of at most MAX_RECENT_SEARCH_SIZE distinct terms. Null or
     * empty input is only logged. The list is copied because getRecentSearches may return a
     * fixed-size Arrays.asList list, which cannot grow. For example, saving a to [b, a] gives [a,
     * b], and saving a new c to a ten-entry list drops the tenth entry and puts c first.
     */
    public void saveRecentSearches(String str){
        if (str != null && !str.equals("")){
            SharedPreferences.Editor editor = sharedPref.edit();
            List<String> searches = new ArrayList<>(getRecentSearches());
            // Trims only for a term not already present. A repeated term is moved rather than
            // added, so the size stays the same.
            if (searches.size() >= MAX_RECENT_SEARCH_SIZE && !searches.contains(str)){
                //remove the last element
                searches.remove(searches.size()-1);
            }

            if (!searches.contains(str)){
                searches.add(0, str);
            }
            else{
                // Removes the old position before inserting at the front, so a term never appears
                // twice.
                int index = searches.indexOf(str);
                searches.remove(index);
                searches.add(0, str);
            }
            // The whole list is rewritten as one comma-joined string, replacing the previous
            // value.
            editor.putString(RECENT_SEARCH, TextUtils.join(",", searches));
            editor.apply();
        }
        else {
            Log.d(TAG, "formSettings obj is null");
        }
    }

    /**
     * Splits the stored string into a fixed-size list and also caches it in
     * BIAppState.recentSearches. An empty or missing value returns a new empty ArrayList and
     * leaves the cache unchanged. A saved term that itself contained a comma comes back as
     * separate entries.
     */
    public List<String> getRecentSearches(){
        String str = sharedPref.getString(RECENT_SEARCH, "");
        if (!str.equals("")){
            String[] searches = str.split(",");
            BIAppState.getInstance().recentSearches = Arrays.asList(searches);
            return Arrays.asList(searches);
        }

        return new ArrayList<>();
    }

    public void clearRecentSearches(){
        sharedPref.edit().remove(RECENT_SEARCH).apply();
    }

    /**
     * Removes form settings, the push id, notification settings, both user records and both tokens
     * from storage. The logged-in flag, notification count, recent searches and last app version
     * stay, as do the values already copied into BIAppState.
     */
    public void clearLS(){
        removeFormSettings();
        clearPushRegistrationId();
        clearNotificationSettings();
        clearUser();
        clearSimpleUser();
        clearTokens();
    }

    /**
     * Compresses the bitmap as PNG into the file chosen by getOutputMediaFile and returns its
     * absolute path. Returns null when no file could be chosen or when opening or writing the file
     * throws.
     */
    public String storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.d(TAG,
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            return pictureFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Chooses the target file in the image directory from EMAppDetailUtils and creates the
     * directory if it is absent. Returns null when the path is null or the directory cannot be
     * made; the file itself is not created here. The name carries only the day, month, year, hour
     * and minute, so it repeats within the same minute.
     */
    private File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String filePath = EMAppDetailUtils.getBaseFileDirectory(context, FileType.Image);
        File mediaFile = null;
        if (filePath != null){
            File mediaStorageDir = new File(filePath);
            if (!mediaStorageDir.exists()){
                if (!mediaStorageDir.mkdirs()){
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
            String mImageName="BI_Upload_"+ timeStamp +".jpg";
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        }

        return mediaFile;
    }

    /**
     * Requests a new push registration id on a new thread and handles the result on the main
     * thread. The returned id is stored through BIAppState.savePushRegistrationId with the given
     * context. The callback, if not null, then receives null. On error, the callback is never
     * invoked and only the stack trace is printed.
     */
    public void createBIPushNotificationId(Context context, final Callback cb) {
        BIRestService _biservice = new BIRestService(context);
        Observable<CreatePushNotificationRegistrationIdRes> call = _biservice
                .getApi()
                .createPushRegistrationId();

        call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<CreatePushNotificationRegistrationIdRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d( "onSubscribe: ");
                    }

                    @Override
                    public void onNext(CreatePushNotificationRegistrationIdRes value) {
                        Timber.d( "onNext: " + value.toString());
                        BIAppState.getInstance().savePushRegistrationId(context, value.getRegistrationId());
                        if (cb != null) {
                            cb.callback(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Timber.d( "onComplete: ");
                    }
                });
    }


    /**
     * Sends the device token to the server under the current registration id. A null in-memory id
     * is first reloaded from storage. If it is still null, no request is made and only a log line
     * is written, so an id must already have been created and saved. The id in the response is
     * saved back through BIAppState.
     */
    public void updateBIPushNotification(Context context, String token) {
        if (BIAppState.pushRegistrationId == null){
            BIUtil.get(context).getPushRegistrationId();
        }

        if (BIAppState.pushRegistrationId != null){
            BIRestService _biservice = new BIRestService(context);
            Observable<UpdatePushNotificationRegistrationIdRes> call = _biservice
                    .getApi()
                    .updatePushRegistrationId(new UpdatePushNotificationReq(token), BIAppState.pushRegistrationId);

            call.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<UpdatePushNotificationRegistrationIdRes>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            Timber.d( "onSubscribe: ");
                        }

                        @Override
                        public void onNext(UpdatePushNotificationRegistrationIdRes value) {
                            Timber.d( "onNext: " + value.toString());
                            BIAppState.getInstance().savePushRegistrationId(context, value.getRegistrationId());
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                            Timber.d( "onComplete: ");
                        }
                    });
        }
        else {
            Timber.d("Failed to createBIPushNotificationId: [id: " + BIAppState.pushRegistrationId + "]");
        }
    }

    /**
     * Deletes the registration id on the server, first reloading it from storage when the
     * in-memory copy is null. The callback receives null on both response and failure, so callers
     * carry on the same way whatever the outcome.
     */
    public void deletePushRegistrationId(Context context, final Callback callback) {
        if (BIAppState.pushRegistrationId == null){
            BIUtil.get(context).getPushRegistrationId();
        }
        BIRestService _biservice = new BIRestService(context);
        Call<ResponseBody> call = _biservice
                .getApi().deletePushRegistrationId(BIAppState.pushRegistrationId);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (callback != null)
                    callback.callback(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * A null version is ignored, and the previously recorded value stays.
     */
    public void setLastAppVersion(String appVersion){
        if (appVersion != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LAST_APP_VERSION, appVersion);
            editor.apply();
        }
        else {
            Timber.d("appVersion is null");
        }
    }

    public String getLastAppVersion(){
        return sharedPref.getString(LAST_APP_VERSION, null);
    }

    /**
     * Compares the running app version with the last recorded one, using plain string equality. On
     * the first run, when nothing is recorded, or when the versions differ in either direction, it
     * removes the stored form settings and records the current version. Form settings saved under
     * one app version therefore do not outlive a version change.
     */
    public void handleVersionUpgrade(Context context){
        String _currentAppVersion = EMAppDetailUtils.getApplicationVersion(context);
        String _lastAppVersion = getLastAppVersion();
        if (_lastAppVersion == null || !Objects.equals(_lastAppVersion, _currentAppVersion)){
            removeFormSettings();
            setLastAppVersion(_currentAppVersion);
        }
    }
}
