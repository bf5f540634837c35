/*
 * Reads and writes the app's default SharedPreferences, so every TinyDB instance, on any context,
 * sees the same values. The plain getters fall back to 0, "" or false when a key is missing. Lists
 * and objects are turned into JSON with Gson on put and parsed back on get, so a value written by
 * one put method must be read by the matching get.
 */
package com.fenlemex.newebsfm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * SharedPreferences wrapper. Objects and string lists are stored as Gson JSON.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns "" when the key is missing.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns an empty list when the key is missing.
     */
    public ArrayList<String> getListString(String key) {
        // A missing key reads as "", which Gson parses to null, hence the swap for a new empty
        // list; a stored value that is not a JSON string array makes Gson throw instead.
        ArrayList<String> list = new Gson().fromJson(getString(key), new TypeToken<ArrayList<String>>() {
        }.getType());
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * Returns null when the key is missing.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        return new Gson().fromJson(getString(key), classOfT);
    }

    public void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putListString(String key, ArrayList<String> stringList) {
        putString(key, new Gson().toJson(stringList));
    }

    public void putObject(String key, Object obj) {
        putString(key, new Gson().toJson(obj));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
