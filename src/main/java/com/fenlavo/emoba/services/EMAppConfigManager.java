/*
 * Loads the app's JSON configuration from the bundled assets and applies it to other services: the
 * database name, the navigation setup in EMFragManager and the static preferences key in EMPrefs.
 * One lazily created shared instance keeps the last parsed config for later reads through
 * getAppConfig.
 */
package com.fenlavo.emoba.services;

import android.support.v4.app.FragmentActivity;

import com.fenlavo.emoba.services.models.EMAppConfig;
import com.fenlavo.emoba.utils.EMPrefs;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Objects;

public class EMAppConfigManager {
    private static EMAppConfigManager instance;
    /**
     * Creates the instance on first call and returns that same one afterwards.
     */
    public static EMAppConfigManager getInstance()
    {
        if(instance == null)
        {
            instance = new EMAppConfigManager();
        }
        return instance;
    }

    private EMAppConfig appConfig;

    /**
     * Parses AppConfig.json with Gson into appConfig, calls initialize() on it, then pushes its
     * settings out and returns it. An IOException is printed and yields null.
     */
    public EMAppConfig loadAppConfig(FragmentActivity activity){
        InputStream is = null;
        try {
            is = activity.getAssets().open("AppConfig.json");
            BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
            Gson gson = new Gson();
            appConfig = gson.fromJson(r, EMAppConfig.class);
            appConfig.initialize();

            //Load the Database
            if(appConfig.dbName != null && !Objects.equals(appConfig.dbName, ""))
            {
                // A null or empty dbName keeps the database's current name.
                EMDatabase.get(activity).setDatabaseName(appConfig.dbName);
            }
            //Load the navigation config
            EMFragManager.get(activity).loadNavigationConfig(appConfig);

            //Load the preference key
            EMPrefs.get(activity);
            EMPrefs.prefKey = appConfig.preferencesKey;

            return appConfig;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // is stays null when open() fails, so only a stream that was opened gets closed.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Null until loadAppConfig has parsed a config.
     */
    public EMAppConfig getAppConfig(){
        return this.appConfig;
    }
}
