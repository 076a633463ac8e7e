/*
 * Exposes downloaded APK files in the app cache's apk directory to other apps, read-only. openFile
 * and query both go through resolveApkFile, which accepts only this provider's authority, a single
 * path segment, a plain name ending in .apk, and a file whose canonical parent is the canonical
 * apk directory. query returns one row of name and size. insert, update and delete always throw.
 */
package net.welrifen.teste;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Content provider somente leitura que serve os APKs baixados em cache/apk.
 */
public final class ProvedorApk extends ContentProvider {
    /** Arquivo regular sob cache/apk; senao FileNotFoundException. */
    public final File resolveApkFile(Uri uri) throws FileNotFoundException {
        String auth = uri == null ? null : uri.getAuthority();
        // A null URI or a foreign authority is reported the same way as a missing file.
        if (uri == null || !"net.welrifen.teste.apk".equals(auth)) {
            throw new FileNotFoundException("uri");
        }
        // Exactly one segment, so a path like "/app.apk" passes while "/sub/app.apk" is refused.
        if (uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException("uri");
        }
        String nome = uri.getLastPathSegment();
        // Allows 1 to 200 letters, digits, dots, underscores or hyphens before ".apk". For
        // example, "v1.2-release.apk" passes and "a b.apk" fails.
        if (nome == null || !nome.matches("^[A-Za-z0-9._\\-]{1,200}\\.apk$")) {
            throw new FileNotFoundException("nome");
        }
        File baseDir;
        try {
            // Canonicalizing both paths resolves ".." and symbolic links, so comparing the parent
            // rejects any name that resolves outside the apk directory. isFile also rejects
            // directories and missing files.
            baseDir = new File(getContext().getCacheDir(), "apk").getCanonicalFile();
            File f = new File(baseDir, nome).getCanonicalFile();
            if (!baseDir.equals(f.getParentFile()) || !f.isFile()) {
                throw new FileNotFoundException("arquivo");
            }
            return f;
        } catch (IOException e) {
            // Canonicalization failures are mapped to FileNotFoundException, so callers handle a
            // single exception type.
            throw new FileNotFoundException("arquivo");
        }
    }

    /**
     * No setup is needed here; the context is read only when a URI is resolved.
     */
    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Only the exact mode "r" is accepted. "rw", "w" and null are refused before the file is
     * looked up.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // somente leitura
        if (mode == null || !mode.equals("r")) {
            throw new FileNotFoundException("so leitura");
        }
        return ParcelFileDescriptor.open(resolveApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        try {
            f = resolveApkFile(uri);
        } catch (FileNotFoundException e) {
            // A URI that fails validation yields a null cursor rather than an exception.
            return null;
        }
        if (projection == null) {
            // Without a projection, the cursor carries only the display name and the size in
            // bytes.
            projection = new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
        }
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Requested columns other than name and size stay null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = f.getName();
            } else if (android.provider.OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = f.length();
            }
        }
        c.addRow(row);
        return c;
    }

    /**
     * The provider is read-only, so every write operation throws.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
}
