/*
 * Thin pass-through over one Android SharedPreferences object. Each getter hands the key and
 * default to it unchanged. newEditor opens a fresh Editor and wraps it in WrapperEditor, whose
 * setters forward the call and return the same wrapper so calls can be chained. Nothing reaches
 * storage until commit is called on that wrapper.
 */
package com.ralnora.leandata.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's preferences file for PreferencesProvider. Values are stored as they
 * are given.
 */
public class SharedPreferencesWrapper {
    private final SharedPreferences preferences;

    public SharedPreferencesWrapper(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Each call takes a new Editor from preferences.edit(), so changes staged on one wrapper are
     * written only by that wrapper's commit.
     */
    public WrapperEditor newEditor() {
        return new WrapperEditor(preferences.edit());
    }

    /**
     * Collects changes until commit(), which writes them at once.
     */
    public static class WrapperEditor {
        private final SharedPreferences.Editor editor;

        /**
         * Private, so a WrapperEditor can only be obtained through newEditor.
         */
        private WrapperEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public WrapperEditor setString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public WrapperEditor setBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public WrapperEditor setLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public WrapperEditor setInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public WrapperEditor setFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        public WrapperEditor removeKey(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * SharedPreferences applies a clear first at commit, whatever the order of the calls, so
         * puts on the same editor survive it even if made before clearAll.
         */
        public WrapperEditor clearAll() {
            editor.clear();
            return this;
        }

        /**
         * Writes synchronously and returns true only when the new values reached storage.
         */
        public boolean commit() {
            return editor.commit();
        }
    }
}
