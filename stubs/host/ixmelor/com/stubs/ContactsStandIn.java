package ixmelor.com.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * STAND-IN (test code, stubs/host) for the phone's contacts provider (ContactsContract), which
 * Robolectric lacks. It holds one contact with one phone number and answers a query of
 * CommonDataKinds.Phone.CONTENT_URI with that row in the requested DISPLAY_NAME and NUMBER columns.
 */
public class ContactsStandIn extends ContentProvider {

    private String name;
    private String number;

    /** Registers, for the current test, a provider holding this one contact. */
    public static void seed(String name, String number) {
        ContactsStandIn provider = new ContactsStandIn();
        provider.name = name;
        provider.number = number;
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) row[i] = name;
            else if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) row[i] = number;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
