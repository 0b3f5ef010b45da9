// Stand-in for Android's contacts provider, which Robolectric lacks: the contacts it holds (name,
// phone) in SQLite with their lookup keys, and the multi-vCard stream of
// ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI for keys joined by ':', one vCard per
// contact. install() registers it under the contacts authority. Listed in README.md.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.robolectric.Robolectric;

public final class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    public static ContactsStandIn install() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT UNIQUE, display_name TEXT, phone TEXT)");
        return true;
    }

    /** A contact saved on the phone; phone may be null. */
    public void add(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.LOOKUP_KEY, UUID.randomUUID().toString().replace("-", ""));
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put("phone", phone);
        db.insert("contacts", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!uri.equals(ContactsContract.Contacts.CONTENT_URI)) return null;
        return db.query("contacts", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String multi = ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI.getPath();
        if (!uri.getPath().startsWith(multi + "/")) throw new FileNotFoundException(uri.toString());
        StringBuilder vcf = new StringBuilder();
        for (String key : uri.getLastPathSegment().split(":")) {
            try (Cursor contact = db.query("contacts", new String[] {"display_name", "phone"}, "lookup = ?",
                    new String[] {key}, null, null, null)) {
                if (!contact.moveToFirst()) continue;
                String name = contact.getString(0);
                int space = name.lastIndexOf(' ');
                vcf.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
                        .append("N:").append(space < 0 ? name : name.substring(space + 1)).append(';')
                        .append(space < 0 ? "" : name.substring(0, space)).append(";;;\r\n")
                        .append("FN:").append(name).append("\r\n");
                if (contact.getString(1) != null) vcf.append("TEL;TYPE=CELL:").append(contact.getString(1)).append("\r\n");
                vcf.append("END:VCARD\r\n");
            }
        }
        try {
            File file = File.createTempFile("contacts", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), vcf.toString().getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
