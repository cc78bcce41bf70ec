/*
 * Turns a chosen Uri into a local path string according to its scheme. A Uri that is a file: Uri
 * or has no scheme gives its path, an http(s) Uri gives its own text, and any other scheme but
 * content gives null. For a content Uri, getPath first asks the provider for the MediaStore DATA
 * column through queryString and uses that file if it can be read. Otherwise copyToCache streams
 * the content into an "attachments" folder in the cache directory, named after the provider's
 * display name. Both helpers close their cursor or streams in finally blocks.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file paths for chosen Uris.
 */
public class FilePathUtils {

    /**
     * A readable local path for the Uri: the file itself for file: Uris and media files the app
     * may read, otherwise a copy of the content in the app's cache. http(s) Uris come back as they
     * are (not local); null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a bare file path.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        String data = queryString(context, uri, MediaStore.MediaColumns.DATA);
        // DATA may name a file the app cannot read, or may be missing; either case falls through
        // to copying the content.
        if (data != null && new File(data).canRead()) {
            return data;
        }
        return copyToCache(context, uri);
    }

    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            // The projection asks for the single column, so the first row holds all that is
            // needed.
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the provider does not return the column, and this
                // yields null rather than throwing.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // the provider has no such column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        // The name falls back from the display name, to the Uri's last path segment, to the fixed
        // "attachment".
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            name = "attachment";
        }
        // Slashes, backslashes and colons become underscores so the name stays inside the
        // attachments folder, for example "a/b:c.jpg" becomes "a_b_c.jpg".
        name = name.replaceAll("[/\\\\:]", "_");
        File dir = new File(context.getCacheDir(), "attachments");
        dir.mkdirs();
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops when read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // A partly written copy is deleted before null is returned.
            file.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
