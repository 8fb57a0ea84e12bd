/*
 * Answers contact queries from one in-memory SQLite table whose columns carry the names of the
 * contacts Data columns the app asks for. query passes the projection, selection, arguments and
 * sort order straight to SQLite and ignores the URI, so every contacts URI reads the same rows.
 * add is the only way rows get in; insert, update, delete and getType do nothing.
 */
package ca.elnoren.locations;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's contacts for the tests: the Data table's columns that ContactsFragment asks for,
 * in an in-memory database, queried as the contacts provider is.
 */
public class ContactsProviderDouble extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each test's newly set-up provider starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " times_contacted INTEGER, photo_thumb_uri TEXT, data1 TEXT, mimetype TEXT)");
        return true;
    }

    /** Adds an email address, or a phone number when phone is true. */
    void add(String name, int timesContacted, String data, boolean phone) {
        ContentValues values = new ContentValues();
        // The lookup key is the name, so two rows with the same name read as one contact with two
        // entries.
        values.put("lookup", name);
        values.put("display_name", name);
        values.put("times_contacted", timesContacted);
        values.put("data1", data);
        // These are the Email and Phone item MIME types of the contacts provider, stored in the
        // mimetype column.
        values.put("mimetype", phone ? "vnd.android.cursor.item/phone_v2" : "vnd.android.cursor.item/email_v2");
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having is applied, and _id comes from SQLite's rowid.
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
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
