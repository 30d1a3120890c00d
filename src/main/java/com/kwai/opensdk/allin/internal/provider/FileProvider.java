/*
 * Maps files under configured root directories to content uris and back, so other apps can read or
 * write them through uri grants. getUriForFile and attachInfo both get the roots from getRoots,
 * which parses the provider's path xml once per authority into a static cache that every instance
 * shares. Each uri carries a root's name as its first segment, so getFileForUri reverses
 * getUriForFile by looking that name up and appending the rest. attachInfo must run before any
 * query, open or delete, since only it sets this instance's roots.
 */
package com.kwai.opensdk.allin.internal.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Hands files of this app to other apps (the package installer for a downloaded APK, the camera
 * for a photo to write) as {@code content://<authority>/<root name>/<path>} uris. The roots come
 * from the xml named by the provider's meta-data {@value #META_DATA_PATHS}: {@code <external-path>},
 * {@code <external-download-path>} (the public Downloads directory), {@code <external-files-path>},
 * {@code <external-cache-path>}, {@code <files-path>}, {@code <cache-path>}, each with a
 * {@code name} and a {@code path} below its base directory.
 */
public class FileProvider extends ContentProvider {

    /**
     * Key of the provider's meta-data entry that names the xml resource of roots.
     */
    public static final String META_DATA_PATHS = "com.kwai.opensdk.allin.FILE_PROVIDER_PATHS";

    /**
     * Root maps by authority, filled on first use and kept for the process; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<String, Map<String, File>> ROOTS_CACHE = new HashMap<>();

    /**
     * Root names mapped to canonical directories; null until attachInfo runs.
     */
    private Map<String, File> roots;

    /**
     * Nothing to set up here: the roots need the ProviderInfo, which only attachInfo receives.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Access goes only through per-uri grants, so both manifest settings are checked before
        // the roots load; either one wrong makes the provider fail to attach.
        if (info.exported) {
            throw new SecurityException("FileProvider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("FileProvider must grant uri permissions");
        }
        // An authority attribute may list several authorities separated by semicolons; only the
        // first is used to find the roots.
        roots = getRoots(context, info.authority.split(";")[0]);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        Map<String, File> roots = getRoots(context, authority);
        String path;
        try {
            // The canonical path resolves symlinks and '..', so it compares with the canonical
            // root paths that parseRoots stores.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        // Picks the longest root that contains the file, matched whole or up to a slash: with root
        // /sdcard/Download, /sdcard/Download/a.apk matches but /sdcard/Downloads2/a.apk does not,
        // and if /sdcard is also a root, Download wins because its path is longer.
        for (Map.Entry<String, File> root : roots.entrySet()) {
            String rootPath = root.getValue().getPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String rootPath = best.getValue().getPath();
        String relative = path.length() > rootPath.length() ? path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1) : "";
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
    }

    private static Map<String, File> getRoots(Context context, String authority) {
        // A failed parse throws before the put, so nothing is cached and the next call parses
        // again.
        synchronized (ROOTS_CACHE) {
            Map<String, File> roots = ROOTS_CACHE.get(authority);
            if (roots == null) {
                try {
                    roots = parseRoots(context, authority);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Failed to parse " + META_DATA_PATHS + " of " + authority, e);
                }
                ROOTS_CACHE.put(authority, roots);
            }
            return roots;
        }
    }

    private static Map<String, File> parseRoots(Context context, String authority) throws Exception {
        Map<String, File> roots = new HashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_PATHS);
        if (in == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_PATHS + " meta-data");
        }
        // Only start tags count; an unknown tag, a missing name, or a base directory returned as
        // null, such as unavailable external storage, adds no root, and a repeated name keeps the
        // last one.
        for (int type; (type = in.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = in.getName();
            String name = in.getAttributeValue(null, "name");
            String path = in.getAttributeValue(null, "path");
            File base = null;
            if ("external-path".equals(tag)) {
                base = Environment.getExternalStorageDirectory();
            } else if ("external-download-path".equals(tag)) {
                base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else if ("external-files-path".equals(tag)) {
                base = context.getExternalFilesDir(null);
            } else if ("external-cache-path".equals(tag)) {
                base = context.getExternalCacheDir();
            } else if ("files-path".equals(tag)) {
                base = context.getFilesDir();
            } else if ("cache-path".equals(tag)) {
                base = context.getCacheDir();
            }
            if (base != null && !TextUtils.isEmpty(name)) {
                // An empty or absent path makes the base directory itself the root.
                File root = TextUtils.isEmpty(path) ? base : new File(base, path);
                roots.put(name, root.getCanonicalFile());
            }
        }
        in.close();
        return roots;
    }

    private File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        // The encoded path is /<root name>/<rest>; the search starts at 1 to skip the leading
        // slash, so /dl alone, with no second slash, is rejected.
        int split = path.indexOf('/', 1);
        if (split < 0) {
            throw new FileNotFoundException("Unable to find file for " + uri);
        }
        String tag = Uri.decode(path.substring(1, split));
        File root = roots.get(tag);
        if (root == null) {
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        }
        try {
            // Canonicalising resolves '..' in the decoded rest, and the prefix check then rejects
            // a result that does not start with the root's path.
            File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFileForUri(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // With no projection the row holds name and size; any other requested column stays null in
        // the single row.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the lowercased extension of the last segment, so A.APK and a.apk
        // match; no extension or an unknown one gives application/octet-stream.
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode such as r, w or rw into open flags and throws
        // IllegalArgumentException for one it does not know.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Returns 1 when the file was deleted, 0 when it was not or the uri maps to no root.
            return getFileForUri(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
