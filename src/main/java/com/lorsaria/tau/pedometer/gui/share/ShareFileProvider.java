/*
 * Hands image files under the app's cache directory to other apps through content URIs, for
 * reading only. getUriForFile turns a file into a URI, and each provider call turns the URI back
 * into a file, using a CacheFileMapper built on the fly from the context and the URI's authority.
 * The provider itself holds no state. Writes through insert, update and delete are refused with an
 * exception.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.content.ContentProvider;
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
 * 共有する画像ファイルを読み取り専用で他のアプリに渡すコンテントプロバイダ
 */
public class ShareFileProvider extends ContentProvider {

    /**
     * ファイルのコンテントURIを作成する
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new CacheFileMapper(context, authority).toUri(file);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because every call builds its own mapper.
        return true;
    }

    private File toFile(Uri uri) {
        return new CacheFileMapper(getContext(), uri.getAuthority()).toFile(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(toFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as a JPEG, whatever file it names.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = toFile(uri);
        MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row, giving the file's name and its current length in bytes, so a receiving app can
        // show the name and size.
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, update and delete all throw, so other apps cannot change the shared files.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    /**
     * キャッシュディレクトリ配下のファイルとURIを相互に変換する
     */
    static class CacheFileMapper implements FileUriMapper {

        private final File root;
        private final String authority;

        CacheFileMapper(Context context, String authority) {
            this.root = context.getCacheDir();
            this.authority = authority;
        }

        @Override
        public Uri toUri(File file) {
            // The path is relative to the cache root, so the URI never holds the device's absolute
            // directory.
            String path = root.toURI().relativize(file.toURI()).getPath();
            return new Uri.Builder().scheme("content").authority(authority).path(path).build();
        }

        @Override
        public File toFile(Uri uri) {
            // uri.getPath() begins with a slash; as the child of File(parent, child) it still
            // resolves under the cache root, undoing toUri.
            return new File(root, uri.getPath());
        }
    }
}
