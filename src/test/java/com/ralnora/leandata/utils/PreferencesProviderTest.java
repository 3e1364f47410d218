/*
 * Checks PreferencesProvider both through its MultiProcessPreferences wrapper and through raw
 * ContentResolver calls. setUp writes a string, a boolean, an int and a long under keys s, b, i
 * and l in one committed edit. The tests read these back, use URIs of the form base/key/type
 * directly, and check that a URI without the type segment is refused.
 */
package com.ralnora.leandata.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {
    private ContentResolver resolver;
    private PreferencesProvider.MultiProcessPreferences prefs;
    private Uri base;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        prefs = PreferencesProvider.getPreferences(app);
        prefs.edit().putString("s", "text").putBoolean("b", true).putInt("i", 7).putLong("l", 1L << 40).commit();
        base = PreferencesProvider.baseUri;
    }

    @Test
    public void valuesRoundTripThroughTheProvider() {
        assertEquals("text", prefs.getString("s", null));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(7, prefs.getInt("i", 0));
        // 1L << 40 does not fit in an int, so this checks that the long path keeps all its bits.
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertTrue(prefs.contains("i"));
        assertFalse(prefs.contains("missing"));
        assertEquals(3, prefs.getInt("missing", 3));

        ContentValues values = new ContentValues();
        values.put("f", 2.5f);
        // In a raw insert the path gives the key and the type, and the value travels in the
        // ContentValues under the key; the query returns it in column 0.
        resolver.insert(base.buildUpon().appendPath("f").appendPath("float").build(), values);
        Cursor cursor = resolver.query(base.buildUpon().appendPath("f").appendPath("float").build(), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // 2.5 is exact in float, so a delta of zero is enough.
        assertEquals(2.5f, cursor.getFloat(0), 0f);
        cursor.close();

        prefs.edit().remove("s").commit();
        assertFalse(prefs.contains("s"));
        assertTrue(prefs.getBoolean("b", false));
    }

    @Test
    public void deleteClearsAllAndBadUrisThrow() {
        // A delete on one key's URI clears every key: b, l and s are all gone afterwards.
        resolver.delete(base.buildUpon().appendPath("b").appendPath("boolean").build(), null, null);
        assertFalse(prefs.contains("b"));
        assertFalse(prefs.contains("l"));
        assertEquals("d", prefs.getString("s", "d"));

        // A single path segment with no type makes query, delete and insert each throw
        // IllegalArgumentException.
        Uri oneSegment = base.buildUpon().appendPath("s").build();
        try {
            resolver.query(oneSegment, null, null, null, null);
            fail("query of " + oneSegment);
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(oneSegment, null, null);
            fail("delete of " + oneSegment);
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(oneSegment, new ContentValues());
            fail("insert of " + oneSegment);
        } catch (IllegalArgumentException expected) {
        }
    }
}
