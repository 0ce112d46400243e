// Stand-in for the device's contacts provider (authority com.android.contacts), a part of the
// Android host that Robolectric does not bring: register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
// It keeps raw contacts and their data rows in SQLite; each raw contact is one contact, named by
// its name row (given name, then family name), which is also its sort key.
package devicehost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** raw_contacts and data take inserts; contacts and data answer queries. */
public class ContactsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(')').toString());
                db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data");
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.display_name AS display_name,"
                        + " n.display_name AS sort_key, EXISTS (SELECT 1 FROM data p"
                        + " WHERE p.raw_contact_id = r._id AND p.mimetype = 'vnd.android.cursor.item/phone_v2')"
                        + " AS has_phone_number FROM raw_contacts r LEFT JOIN (SELECT raw_contact_id,"
                        + " TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')) AS display_name FROM data"
                        + " WHERE mimetype = 'vnd.android.cursor.item/name') n ON n.raw_contact_id = r._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data") && !table.equals("contacts")) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only the first path segment counts, so contacts/5 answers every contact, where the real
        // provider gives just that one.
        String table = table(uri);
        return helper.getReadableDatabase().query(table.equals("data") ? "data_view" : table,
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // null fails the insert, and with it a batch, as other providers do.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a raw contact drops just its row and leaves its data rows; the real provider
        // marks the raw contact deleted instead.
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The real provider gives each uri's MIME type; this gives null for all.
        return null;
    }
}
