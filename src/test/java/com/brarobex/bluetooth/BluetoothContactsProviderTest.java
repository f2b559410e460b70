/*
 * Exercises BluetoothContactsProvider through the application's ContentResolver under Robolectric.
 * setUp registers the provider for AUTOHORITY before each test, contact builds a full row, and
 * query reads one column from every row a URI returns. One test takes rows through insert, query,
 * update and delete, using both the list URI and the item URIs that insert hands back. The other
 * checks the MIME types given for list and item URIs, and that unknown paths and inserts on an
 * item URI are refused.
 */
package com.brarobex.bluetooth;

import static com.brarobex.bluetooth.BluetoothContactsData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothContactsProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The provider must be registered before the resolver is used; otherwise calls on
        // CONTENT_URI would find no provider for the authority.
        Robolectric.setupContentProvider(BluetoothContactsProvider.class, AUTOHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every column is set, even when data2 is null as in the email row; ContentValues then holds
     * an explicit null for DATA2.
     */
    private static ContentValues contact(int contactsId, String name, String mime, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put(CONTACTS_ID, contactsId);
        values.put(DISPLAY_NAME, name);
        values.put(MIME_TYPE, mime);
        values.put(DATA1, data1);
        values.put(DATA2, data2);
        return values;
    }

    /**
     * Sorting by ID fixes the row order, so whole lists can be compared with equals.
     * getColumnIndexOrThrow fails the test if the provider leaves the column out, rather than
     * yielding a wrong value. try-with-resources closes the cursor even when an assertion inside
     * fails.
     */
    private List<String> query(Uri uri, String column) {
        List<String> values = new ArrayList<String>();
        try (Cursor cursor = resolver.query(uri, null, null, null, ID)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesContacts() {
        Uri ann = resolver.insert(CONTENT_URI, contact(1, "Ann", MIME_PHONE_NUMBER, "5550100", PHONE_MOBILE));
        Uri bob = resolver.insert(CONTENT_URI, contact(2, "Bob", MIME_EMAIL, "bob@example.org", null));
        // The bound is at least two rather than exactly two, so extra notifications from the
        // provider still pass.
        assertTrue(shadowOf(resolver).getNotifiedUris().size() >= 2);

        assertEquals(List.of("Ann", "Bob"), query(CONTENT_URI, DISPLAY_NAME));
        // The URI returned by insert addresses only Ann's row, so the item query yields exactly
        // one value.
        assertEquals(List.of(PHONE_MOBILE), query(ann, DATA2));

        ContentValues email = new ContentValues();
        email.put(DATA1, "bob@example.com");
        // With no selection, the update through Bob's item URI must report exactly one changed
        // row.
        assertEquals(1, resolver.update(bob, email, null, null));
        assertEquals(List.of("bob@example.com"), query(bob, DATA1));

        assertEquals(1, resolver.delete(ann, null, null));
        assertEquals(List.of("Bob"), query(CONTENT_URI, DISPLAY_NAME));
    }

    @Test
    public void namesListAndItemTypesAndRefusesOtherUris() {
        assertEquals(CONTENT_TYPE, resolver.getType(CONTENT_URI));
        // No row has been inserted in this test, so the item type is expected not to depend on the
        // row with id 7 existing.
        assertEquals(CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(CONTENT_URI, "7")));
        Uri other = Uri.parse("content://" + AUTOHORITY + "/other");
        // An unknown path is refused with IllegalArgumentException, and insert accepts only the
        // list URI, not an item URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(CONTENT_URI, "7"), new ContentValues()));
    }
}
