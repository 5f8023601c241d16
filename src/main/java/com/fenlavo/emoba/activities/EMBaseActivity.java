/*
 * Base activity that loads the app config and the root fragment at creation, sends back presses to
 * EMFragManager and warns the user when connectivity drops. onCreate sets the layout, installs a
 * connectivity callback and a broadcast receiver, and then loads the config. On disconnect the
 * callback shows an indefinite snackbar with a settings action and keeps it in the shared snackbar
 * field. On reconnect it dismisses that snackbar. onDestroy clears the context held by the shared
 * app state.
 */
package com.fenlavo.emoba.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.comms.EMAppState;
import com.fenlavo.emoba.delegates.EMNetworkConnectivityCallback;
import com.fenlavo.emoba.services.EMAppConfigManager;
import com.fenlavo.emoba.services.EMFragManager;
import com.fenlavo.emoba.services.EMNetworkConnectivityMonitor;

public class EMBaseActivity extends AppCompatActivity {

    /**
     * The latest disconnection snackbar, kept so the reconnect callback can dismiss it.
     */
    Snackbar snackbar = null;

    CoordinatorLayout coordinatorLayout;


    public void initializeAppConfig() {
        EMAppConfigManager.getInstance().loadAppConfig(this);

        // The config is loaded before the root fragment is requested.
        EMFragManager.get(this).loadRootFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_em);
        // Requires a theme with a support action bar, because the result is used without a null
        // check.
        getSupportActionBar().hide();

        initializeNetworkMonitor();
        initializeAppConfig();

        // showSnackBar anchors on this layout, so it must be found before any snackbar is shown.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMAppState.getInstance().clearContext();
    }

    /**
     * Back navigation is handed entirely to EMFragManager; super.onBackPressed is never called
     * here.
     */
    @Override
    public void onBackPressed() {
        EMFragManager.get(this).handleBackPress();
    }

    public void initializeNetworkMonitor() {
        // Setup network connectivity monitor callback
        EMNetworkConnectivityMonitor.setNetConnectivityCallback(new EMNetworkConnectivityCallback() {
            @Override
            public void onNetworkConnected() {
                if(snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onNetworkDisconnected() {
                snackbar = showSnackBar("Network connection unavailable", "Go to settings",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the system settings screen. Request code 0 is not handled
                                // anywhere in this class.
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                            }
                        }
                );
            }
        });

        // Register intent filter for network connectivity change broadcasts
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Every call registers a new receiver instance for connectivity-change broadcasts on this
        // activity.
        registerReceiver(new EMNetworkConnectivityMonitor(), networkFilter);
    }

    public Snackbar showSnackBar(String text, String action, View.OnClickListener onClickListener) {
        // LENGTH_INDEFINITE keeps the bar up until the action is tapped or the bar is dismissed in
        // code, as onNetworkConnected does.
        Snackbar snackBar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE).setAction(action, onClickListener);
        snackBar.show();
        return snackBar;
    }

}
