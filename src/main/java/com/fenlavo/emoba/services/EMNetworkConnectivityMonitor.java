package com.fenlavo.emoba.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlavo.emoba.delegates.EMNetworkConnectivityCallback;

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION broadcasts and tells the callback set with
 * setNetConnectivityCallback, on each one, whether the network is up or down. Register it for that
 * action (in code with registerReceiver, as EMBaseActivity does, or in the manifest).
 */
public class EMNetworkConnectivityMonitor extends BroadcastReceiver {

    private static EMNetworkConnectivityCallback netConnectivityCallback;

    public static void setNetConnectivityCallback(EMNetworkConnectivityCallback callback) {
        netConnectivityCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (netConnectivityCallback == null) return;
        if (isNetworkAvailable(context)) {
            netConnectivityCallback.onNetworkConnected();
        } else {
            netConnectivityCallback.onNetworkDisconnected();
        }
    }

    /**
     * Returns whether a network is connected now. A missing ConnectivityManager counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager
                .getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
