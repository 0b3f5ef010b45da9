// Stand-in for Android's media store, which Robolectric lacks: the images table (id, display
// name, date added) in SQLite, answering queries with their selection and order, and each
// image's bytes. install() registers it under the media store's authority. Listed in README.md.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/**
 * Rows come only from add(), and insert, update and delete all throw, whereas the platform media
 * store lets apps insert and change their own images. getType answers image/jpeg for any numeric
 * id, whether or not that row exists, where the platform gives the row's stored MIME type.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, bytes BLOB)");
        return true;
    }

    /** A photo taken: returns its id. */
    public long add(String name, long dateAddedSeconds, byte[] bytes) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAddedSeconds);
        values.put("bytes", bytes);
        return db.insert("images", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (isItem(uri)) {
            selection = "_id = ?";
            args = new String[] {String.valueOf(ContentUris.parseId(uri))};
        }
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("images", new String[] {"bytes"}, "_id = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!isItem(uri) || !cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = File.createTempFile("image", ".bin", getContext().getCacheDir());
            Files.write(file.toPath(), cursor.getBlob(0));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("[0-9]+");
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
