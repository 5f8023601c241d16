/*
 * Key-value storage over the SharedPreferences file named by prefKey, shared through a single
 * static instance. get() creates that instance on first use and rebinds it to the given context's
 * preferences on every call. setObject and getObject pick the typed SharedPreferences call from
 * the value's class and store any other object as a Gson JSON string. A key must therefore be read
 * with the same class it was written with.
 */
package com.fenlavo.emoba.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Set;

public class EMPrefs {

    /**
     * A change here affects only preferences bound by later get() calls.
     */
    public static String prefKey = "EMPrefs";
    private static EMPrefs instance = null;
    private SharedPreferences sharedPref;
    private Context context;

    public static EMPrefs get(Context context) {
        if (EMPrefs.instance == null) {
            EMPrefs.instance = new EMPrefs(context);
        }
        EMPrefs.instance.setupPreferences(context);
        return EMPrefs.instance;
    }

    public EMPrefs(Context context) {
        super();
    }

    public void setupPreferences(Context context) {
        this.sharedPref = context.getSharedPreferences(EMPrefs.prefKey, Context.MODE_PRIVATE);
    }

    /**
     * Any later get() call replaces this store again through setupPreferences.
     */
    public void setSharedPref(SharedPreferences sharedPref) {
        this.sharedPref = sharedPref;
    }

    /**
     * Missing keys give typed defaults: null for String and Set, -1 for Integer, false for
     * Boolean. Any other class is read as a JSON string and parsed by Gson, which returns null
     * when the string is null. A null cls or key returns null.
     */
    public Object getObject(Class cls, String key) {
        if (cls == null || key == null) return null;

        if (cls == String.class) {
            return String.class.cast(sharedPref.getString(key, null));
        } else if (cls == Integer.class) {
            return Integer.class.cast(sharedPref.getInt(key, -1));
        } else if (cls == Boolean.class) {
            return Boolean.class.cast(sharedPref.getBoolean(key, false));
        } else if (cls == Set.class) {
            return Set.class.cast(sharedPref.getStringSet(key, null));
        } else {
            final String val = sharedPref.getString(key, null);
            return new Gson().fromJson(val, cls);
        }
    }

    /**
     * A null value removes the key, and a Set must hold only strings. apply() updates memory at
     * once and writes to disk in the background.
     */
    public void setObject(String key, Object obj) {
        SharedPreferences.Editor prefsEditor = sharedPref.edit();

        if (obj == null) {
            prefsEditor.remove(key);
        } else if (obj instanceof Integer) {
            prefsEditor.putInt(key, (Integer)obj);
        } else if (obj instanceof String) {
            prefsEditor.putString(key, (String)obj);
        } else if (obj instanceof Boolean) {
            prefsEditor.putBoolean(key, (Boolean)obj);
        } else if (obj instanceof Set) {
            prefsEditor.putStringSet(key, (Set)obj);
        } else {
            prefsEditor.putString(key, new Gson().toJson(obj));
        }

        prefsEditor.apply();
    }

    public void clearObjectForKey(String key) {
        sharedPref.edit().remove(key).apply();
    }

    public void clearSharedPreferences() {
        sharedPref.edit().clear().apply();
    }

}
