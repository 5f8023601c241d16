/*
 * Handles a Firebase token refresh. When BIUtil reports a login, it first creates a push
 * notification id, and once that callback runs it marks push as registered and sends the new
 * token. Otherwise it only stores the token in BIUtil's currentDeviceToken.
 */
package com.fenlavo.brandintegrity.comms.services;

import android.util.Log;

import com.fenlavo.brandintegrity.comms.BIUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class BIInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        if (BIUtil.get(this).checkLoggedIn()) {
            BIUtil.get(this).createBIPushNotificationId(this, (result)-> {
                BIUtil.get(this).didRegisterForPush = true;
                BIUtil.get(this).updateBIPushNotification(this, refreshedToken);
            });

        } else {
            BIUtil.get(this).currentDeviceToken = refreshedToken;
        }

    }
}
