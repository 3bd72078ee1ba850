/*
 * Provides a ContentProvider for the tests, backed by an in-memory SQLite table. register() must
 * come first: it attaches the provider under an authority, creates table t from the given column
 * definitions and makes the files folder. A URI ending in digits narrows query, update and
 * openFile to that row or file, and otherwise query passes the caller's selection and sort
 * through. delete changes nothing, and getType answers image/jpeg for every URI.
 */
package world.youplanet.dev;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Host setup: a content provider over one in-memory SQLite table "t", standing where Android's
 * contacts or media provider would; a URI that ends in an id reads or writes that row, and each
 * row's file is files/&lt;id&gt;.
 */
public class TableProvider extends ContentProvider {
    /**
     * Passing null creates an in-memory database that lasts only as long as this provider object.
     */
    final SQLiteDatabase db = SQLiteDatabase.create(null);
    final File files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "provider");

    /**
     * Robolectric creates the provider, attaches it under the authority and runs onCreate. The
     * column text is spliced into the CREATE statement, so it must be valid SQL column
     * definitions.
     */
    static TableProvider register(String authority, String columns) {
        TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, authority);
        provider.db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + columns + ")");
        provider.files.mkdirs();
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // -1 marks a URI without a row id; such a query covers the whole table, while an id query
        // ignores selection and sort.
        long id = id(uri);
        return id < 0 ? db.query("t", projection, selection, args, null, null, sort)
                : db.query("t", projection, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("t", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The selection is ignored. A URI with no id yields -1, which matches no row, so 0 rows
        // are updated.
        return db.update("t", values, "_id=?", new String[] {String.valueOf(id(uri))});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Opens files/<id> in the mode given, for example "r" for reading; a missing file raises
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(files, String.valueOf(id(uri))), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only an all-digit last segment counts: ".../5" gives 5 and ".../abc" or no segment gives -1.
     * A digit string too long for a long makes Long.parseLong throw.
     */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }
}
