// Stand-in for the device's contacts provider (authority com.android.contacts). It keeps data
// rows (contact_id, mimetype, display_name, data1) in an in-memory SQLite table, accepts inserts
// and answers queries with the given projection, selection and selection arguments. Tests and
// the example register it with Robolectric and insert the rows.
package device.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    private static final String TABLE = "data";

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public void shutdown() {
        database.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert(TABLE, null, values));
    }

    @Override
    public String getType(Uri uri) {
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
