/*
 * Serves files from the app cache's share subdirectory to other apps as read-only content URIs.
 * uri turns a file name into a URI whose last path segment is that name, and file maps such a URI
 * back to a file directly inside that directory. openFile and query both resolve through file, so
 * both refuse the same names, while every write operation throws.
 */
package com.welrivik.stablegenius.share;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves cache/share/* read-only to the share sheet, so other apps get
 * a content:// reference to the copied PNG.
 */
public class ShareProvider extends ContentProvider {
    /**
     * Subdirectory of the cache dir; StableGeniusShare copies images into this same folder.
     */
    static final String DIR = "share";

    /** The content:// Uri for a file in cache/share/. */
    static Uri uri(Context c, String name) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(c.getPackageName() + ".stablegeniusshare")
                .appendPath(name)
                .build();
    }

    /** Resolve a Uri to its file; throws FileNotFoundException when the
     *  name would escape the share dir or the file is gone. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        Context c = getContext();
        // Rejecting "/" and ".." keeps the result directly inside cache/share; a null context also
        // ends here.
        if (c == null || name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File f = new File(new File(c.getCacheDir(), DIR), name);
        // isFile is false for both directories and missing files, so either case is reported as
        // not found.
        if (!f.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w" or "rw" throws before any file lookup.
        if (mode == null || !mode.equals("r")) {
            throw new FileNotFoundException("read-only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Reports PNG for every URI, whatever its name or whether the file exists.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            File f = file(uri);
            String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            // The projection is ignored; one row holds the display name and size in bytes.
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            cursor.addRow(new Object[]{f.getName(), f.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // A name that does not resolve yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; files are resolved on each call.
        return true;
    }
}
