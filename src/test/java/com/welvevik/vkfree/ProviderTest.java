/*
 * Checks the app's content provider through the platform ContentResolver while the account is
 * signed in. Rows for dialogs and photos are inserted and then read back by the URI that insert
 * returns. A dialog row also gets the signed-in account's name and can be deleted by its URI. A
 * path the provider does not serve makes a query throw.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's content provider (VKProvider, registered under the app's authority) once Anna is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends SignedInTest {

    @Test
    public void aDialogIsKeptForTheSignedInAccountAndReadBackByItsUri() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("dialog_id", "2");
        // Insert returns the row's URI, which is the table URI with the dialog_id value appended
        // ("dialogs/2").
        Uri row = resolver.insert(Uri.parse("content://com.welvevik.reader/dialogs"), values);
        assertEquals("content://com.welvevik.reader/dialogs/2", row.toString());
        // The projection order fixes the column indexes: 0 is dialog_id and 1 is account_name.
        try (Cursor cursor = resolver.query(row, new String[]{"dialog_id", "account_name"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            // The provider fills account_name with the signed-in user's name even though the
            // inserted values did not carry it.
            assertEquals("Anna Berg", cursor.getString(1));
        }
        // Delete by the row URI reports one row removed.
        assertEquals(1, resolver.delete(row, null, null));
        // A path with no matching table makes the query throw rather than return an empty cursor.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(Uri.parse("content://com.welvevik.reader/drafts"), null, null, null, null));
    }

    @Test
    public void aPhotoIsKeptAndReadBackByItsUri() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("photo_id", "1_7");
        // The photo id is a string, so it is read back with getString and must match exactly.
        Uri row = resolver.insert(Uri.parse("content://com.welvevik.reader/photos"), values);
        try (Cursor cursor = resolver.query(row, new String[]{"photo_id"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals("1_7", cursor.getString(0));
        }
    }
}
