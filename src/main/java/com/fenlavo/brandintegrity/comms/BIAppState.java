/*
 * Holds process-wide app state: static configuration (demo flag, session values, service and web
 * hosts, button colours) plus per-user data on the single object returned by getInstance().
 * getWebUrl picks a web host from AppState, and the cached-data methods hand storage work to
 * BIUtil for the given Context.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.graphics.Color;

import com.fenlavo.brandintegrity.models.ActivityLikeModel;
import com.fenlavo.brandintegrity.models.FormSettingsList;
import com.fenlavo.brandintegrity.models.NotificationSettings;
import com.fenlavo.brandintegrity.models.SimpleUserModel;
import com.fenlavo.brandintegrity.models.User;
import com.fenlavo.emoba.utils.EMDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BIAppState {
    private static final BIAppState instance = new BIAppState();

    public static BIAppState getInstance() {
        return instance;
    }

    public static boolean inDemoMode = false;

    public static String sessionToken;
    public static String uuid;

    public static String pushRegistrationId;

    public static String serviceProtocol = "https";
    public static String serviceURLDev = "service-dev.example";
    public static String serviceURLProd = "service.example";

    public static String webURLDev = "web-dev.example";
    public static String webURLProd = "web.example";

    public static String getWebUrl(String path) {
        String baseURL;
        switch (AppState) {
            case Production:
                baseURL = webURLProd;
                break;
            case Development:
            default:
                baseURL = webURLDev;
                break;
        }

        return serviceProtocol + "://" + baseURL + "/" + path;
    }

    /**
     * Declared above forgotPasswordLink because static fields initialise in textual order, and
     * that link reads AppState during class initialisation.
     */
    public static ApplicationState AppState = ApplicationState.Production;
    public static final String forgotPasswordLink = getWebUrl("Account/ForgotPassword");
    public static final String signupLink = "https://help" +
                                            ".example/hc/en-us/articles/115000374233";

    public static Integer secondaryDisabledColor = Color.parseColor("#6b6c6d");
    public static Integer secondaryEnabledColor = Color.parseColor("#373738");

    /**
     * Colour strings use the #AARRGGBB form, so the 55 alpha makes the disabled primary colour a
     * translucent version of the opaque enabled white.
     */
    public static Integer primaryDisabledColor = Color.parseColor("#55ffffff");
    public static Integer primaryEnabledColor = Color.parseColor("#ffffff");


    public SimpleUserModel currUserModel;
    public User currUser;
    public FormSettingsList formSettings;
    public NotificationSettings notificationSettings;
    public boolean refreshActivityFeed = false;
    public List<String> recentSearches = new ArrayList<>();
    public boolean hasNetworkConnection = true;

    /**
     * Reloads notification settings for this Context from BIUtil into the instance field.
     */
    public void initCachedData(Context context) {
        notificationSettings = BIUtil.get(context).getNotificationSettings();

    }

    public void setCurrentUserModel(Context context, SimpleUserModel currentUserModel) {
        BIUtil.get(context).saveSimpleUser(currentUserModel);
    }

    public void savePushRegistrationId(Context context, String pushRegistrationId) {
        BIUtil.get(context).savePushRegistrationId(pushRegistrationId);
    }

    /**
     * Stamps the like with the current user model and the present time formatted by
     * BIDateUtils.dateFormat. currUserModel may still be null here if nothing has assigned it.
     */
    public ActivityLikeModel getLikeModel() {
        return new ActivityLikeModel("like1", currUserModel, EMDateUtils.formattedStringFromDate(new Date(), BIDateUtils.dateFormat));
    }

    public enum ApplicationState {
        Development,
        Staging,
        Production
    }

    public enum TabValues {
        Activity,
        Profile,
        Notifications,
        Help
    }
}
