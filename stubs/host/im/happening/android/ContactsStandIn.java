// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: keeps data rows in an SQLite table and answers ContactAPI's queries from it.
package im.happening.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                    + " last_time_contacted INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                    + " data_version INTEGER DEFAULT 1, display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT");
                for (int i = 1; i <= 15; i++) {
                    sql.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A contacts/<id> query answers just _id, ignoring the projection, unlike the platform's
        // provider.
        if (uri.getPathSegments().get(0).equals("contacts")) {
            return db.rawQuery("SELECT DISTINCT contact_id AS _id FROM data WHERE contact_id = ?",
                new String[] {uri.getLastPathSegment()});
        }
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type here, unlike the platform's provider, which reports one for its URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes and updates throw in this stub; the platform's provider carries both out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
