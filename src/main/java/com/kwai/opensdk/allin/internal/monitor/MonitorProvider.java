/*
 * Exposes one SQLite table, tb_cost, through a content provider so monitor records can be written
 * and read through a ContentResolver. attachInfo sets the authority to the package name plus
 * .monitor, publishes the table URI in a static field and registers it as match code 1. onCreate,
 * which the base attachInfo invokes, opens the MonitorDatabase helper. An operation on an
 * unmatched URI, or one that throws, logs and returns 0 or null instead of failing.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.kwai.opensdk.allin.internal.channel.ChannelChecker;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class MonitorProvider extends ContentProvider {

    public static Uri getContentUri() {
        // Null until attachInfo has run in this process.
        return contentUri;
    }

    private static Uri contentUri;

    private MonitorDatabase dbHelper;

    private final UriMatcher uriMatcher;

    public MonitorProvider() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Providers are attached before Application.onCreate, so the channel checker is
        // initialized that early.
        ChannelChecker.getInstance().init(context);
        String authority = context.getPackageName() + ".monitor";
        contentUri = Uri.parse("content://" + authority + "/tb_cost");
        uriMatcher.addURI(authority, "tb_cost", 1);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) return 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                try {
                    // A throw here falls through to default, and the method returns 0.
                    return dbHelper.getWritableDatabase().delete("tb_cost", selection, selectionArgs);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            default:
                break;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // Fixed type for the single table; unmatched URIs give null.
                return "MONITOR_LOG";
            default:
                break;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (uri == null) return null;

        switch (uriMatcher.match(uri)) {
            case 1:
                try {
                    long id = dbHelper.getWritableDatabase().insert("tb_cost", null, contentValues);
                    // The appended id is the SQLite row id, which SQLiteDatabase.insert reports as
                    // -1 on failure; a throw returns null instead.
                    return ContentUris.withAppendedId(getContentUri(), id);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new MonitorDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null) return null;
        MatrixCursor cursor = null;
        Cursor query = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                try {
                    // Rows are copied into a MatrixCursor so the database cursor can be closed
                    // here before the result is returned.
                    query = dbHelper.getWritableDatabase().query("tb_cost", projection, selection, selectionArgs, null, null, sortOrder);
                    if (query == null) return null;
                    // 列与查询结果一致：null 投影即全部列，顺序和数目随投影
                    cursor = new MatrixCursor(query.getColumnNames(), query.getCount());

                    while (query.moveToNext()) {
                        // 读取出错的行记录日志后丢弃，循环继续
                        try {
                            List<Object> values = new ArrayList<>();
                            for (int i = 0; i < query.getColumnCount(); i++) {
                                // Integer cells become Long; every other type, NULL included, is
                                // read with getString.
                                values.add(query.getType(i) == Cursor.FIELD_TYPE_INTEGER ? query.getLong(i) : query.getString(i));
                            }

                            cursor.addRow(values);
                        } catch (Exception e) {
                            Flog.e("monitor", e.getMessage());
                        }
                    }
                } catch (Throwable e) {
                    Flog.e("monitor", e.getMessage());
                } finally {
                    if (query != null) query.close();
                }
            default:
                break;
        }

        // Null for an unmatched URI or when the query fails before the copy starts; rows copied
        // before a later failure are kept.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (uri == null) return 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                try {
                    // As in delete, a throw falls through and reports 0 rows changed.
                    return dbHelper.getWritableDatabase().update("tb_cost", contentValues, selection, selectionArgs);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            default:
                break;
        }
        return 0;
    }
}
