// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (com.google.firebase:firebase-iid),
// which no served version has: a Service that, started with com.google.firebase.INSTANCE_ID_EVENT,
// gives the instance a new token and calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Called when the token has changed; read it with FirebaseInstanceId.getInstance().getToken(). */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            FirebaseInstanceId.getInstance().refresh();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
