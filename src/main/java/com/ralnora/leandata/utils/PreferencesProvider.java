package com.ralnora.leandata.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralnora.leandata.R;

import java.util.List;
import java.util.Map;

public class PreferencesProvider extends ContentProvider {
    /**
     * These three fields are static and filled by init, so each process with a null baseUri
     * initialises its own copy on first use.
     */
    public static String authority;
    public static Uri baseUri;
    private static UriMatcher uriMatcher;

    public static MultiProcessPreferences getPreferences(Context context) {
        return new MultiProcessPreferences(context);
    }

    /**
     * A null cursor, or one with no rows, yields the default; otherwise the first column of the
     * first row is read. The cursor is closed here, so callers need not close it.
     */
    private static int getIntResult(Cursor cursor, int defaultValue) {
        if (cursor == null)
            return defaultValue;
        int val = defaultValue;
        if (cursor.moveToFirst())
            val = cursor.getInt(0);
        cursor.close();
        return val;
    }

    private static long getLongResult(Cursor cursor, long defaultValue) {
        if (cursor == null)
            return defaultValue;
        long val = defaultValue;
        if (cursor.moveToFirst())
            val = cursor.getLong(0);
        cursor.close();
        return val;
    }

    private static Uri buildUri(Context context, String key, String type) {
        if (baseUri == null)
            init(context);
        return baseUri.buildUpon().appendPath(key).appendPath(type).build();
    }

    private static String getStringResult(Cursor cursor, String defaultValue) {
        if (cursor == null)
            return defaultValue;
        String val = defaultValue;
        if (cursor.moveToFirst())
            val = cursor.getString(0);
        cursor.close();
        return val;
    }

    private static void init(Context context) {
        authority = context.getString(R.string.preferences_provider_authority);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Matches exactly two path segments, key then type. The code 65536 is simply the value
        // each operation checks for.
        uriMatcher.addURI(authority, "*/*", 65536);
        baseUri = Uri.parse("content://" + authority);
    }

    private static boolean getBooleanResult(Cursor cursor, boolean defaultValue) {
        if (cursor == null)
            return defaultValue;
        boolean result = defaultValue;
        if (cursor.moveToFirst())
            result = cursor.getInt(0) > 0;
        cursor.close();
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any matching uri clears every key, not just the one in the path, and the method returns
        // 0.
        if (uriMatcher.match(uri) == 65536) {
            Context cont = getContext().getApplicationContext();
            new SharedPreferencesWrapper(cont, PreferenceManager.getDefaultSharedPreferences(cont)).newEditor().clearAll().commit();
            return 0;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same MIME type for every uri.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    @SuppressLint("NewApi")
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == 65536) {
            Context cont = getContext().getApplicationContext();
            SharedPreferencesWrapper.WrapperEditor editor = new SharedPreferencesWrapper(cont, PreferenceManager.getDefaultSharedPreferences(cont)).newEditor();

            // The Java type of each value picks the setter, and a null value removes the key.
            // Types are tested in the order shown, and any other type except Float throws.
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                DeviceUtils.logInfo("LeanData.PreferencesProvider", "PreferencesProvider inserting key ("+key+") into sharedPrefs");
                if (value == null) {
                    editor.removeKey(key);
                } else if (value instanceof String) {
                    editor.setString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.setBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    editor.setLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    editor.setInt(key, (Integer) value);
                } else {
                    if (!(value instanceof Float)) {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                    editor.setFloat(key, (Float) value);
                }
            }
            editor.commit();
            // Returns null rather than a row uri, and PreferencesEditor.commit ignores the result.
            return null;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Override
    public boolean onCreate() {
        // Skips init if buildUri already ran in this process.
        if (uriMatcher == null) {
            init(this.getContext().getApplicationContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) == 65536) {
            List<String> segments = uri.getPathSegments();
            String key = segments.get(0);
            String type = segments.get(1);
            // The single column is named after the key; readers use only index 0.
            MatrixCursor retCursor = new MatrixCursor(new String[]{key});

            Context cont = getContext().getApplicationContext();
            SharedPreferencesWrapper pref = new SharedPreferencesWrapper(cont, PreferenceManager.getDefaultSharedPreferences(cont));
            Object result;
            // A missing key returns an empty cursor, so the client falls back to its default and
            // contains sees a count of 0.
            if (!pref.contains(key)) {
                return retCursor;
            }

            MatrixCursor.RowBuilder row = retCursor.newRow();

            if ("string".equals(type)) {
                result = pref.getString(key, null);
            } else if ("boolean".equals(type)) {
                // Stored booleans are sent as 1 or 0 because the cursor row holds plain values.
                result = pref.getBoolean(key, false) ? 1 : 0;
            } else if ("long".equals(type)) {
                result = pref.getLong(key, 0L);
            } else if ("integer".equals(type)) {
                result = pref.getInt(key, 0);
            } else if ("float".equals(type)) {
                result = pref.getFloat(key, 0F);
            } else if ("contains".equals(type)) {
                // "contains" needs no stored value: reaching this point already means the key
                // exists, so any row is enough.
                result = 1;
            } else {
                throw new IllegalArgumentException("Unsupported type " + uri);
            }

            row.add(result);
            return retCursor;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; writes go through insert instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Collects changes in ContentValues and sends them as one insert on commit(). Nothing is
     * written before that.
     */
    public static class PreferencesEditor {
        Context context;
        final String tag = "LeanData.PreferencesProvider.Editor";

        private ContentValues values;

        private PreferencesEditor(Context context) {
            this.context = context;
            this.values = new ContentValues();
        }

        public PreferencesEditor remove(String key) {
            // A null entry makes insert remove the key.
            values.putNull(key);
            return this;
        }

        public PreferencesEditor putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public PreferencesEditor putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public PreferencesEditor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public PreferencesEditor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public void commit() {
            // The "key" and "type" segments only satisfy the two-segment pattern, since insert
            // reads keys from the values and not from the path. Clearing the values afterwards
            // lets the same editor be reused for a new batch.
            context.getContentResolver().insert(buildUri(context, "key", "type"), values);
            values.clear();
        }

        public void apply() {
            // apply performs the same synchronous insert as commit.
            commit();
        }
    }

    /**
     * The read side of the cross-process preferences. Each getter is one resolver query for a key
     * and type, and a missing key, a null cursor or an empty cursor gives the caller's default.
     */
    public static class MultiProcessPreferences {
        final String tag = "LeanData.PreferencesProvider.MultiProcessSharedPreferences";

        private Context context;

        private MultiProcessPreferences(Context context) {
            this.context = context;
        }

        public int getInt(String key, int defaultValue) {
            Cursor cursor = context.getContentResolver().query(buildUri(this.context, key, "integer"), null, null, null, null);
            return getIntResult(cursor, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            Cursor cursor = context.getContentResolver().query(buildUri(this.context, key, "long"), null, null, null, null);
            return getLongResult(cursor, defaultValue);
        }

        public PreferencesEditor edit() {
            return new PreferencesEditor(this.context);
        }

        public String getString(String key, String defaultValue) {
            Cursor cursor = context.getContentResolver().query(buildUri(this.context, key, "string"), null, null, null, null);
            return getStringResult(cursor, defaultValue);
        }

        public boolean contains(String key) {
            Cursor cursor = context.getContentResolver().query(buildUri(this.context, key, "contains"), null, null, null, null);
            boolean val = false;
            // Only the row count is checked, with no value read: the provider returns one row when
            // the key exists and none otherwise.
            if (cursor != null && cursor.getCount() != 0) {
                val = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return val;
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Cursor cursor = context.getContentResolver().query(buildUri(this.context, key, "boolean"), null, null, null, null);
            return getBooleanResult(cursor, defaultValue);
        }
    }
}
