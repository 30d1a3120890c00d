/*
 * Stores per-request cost records in a local SQLite table, tb_cost, so they can be read back in
 * batches and removed once handled. queryCosts returns rows whose call_id is above a mark, oldest
 * clientTimestamp first. deleteByCallId removes every row at or below a mark. A caller can
 * therefore read past a mark, handle the batch, then delete up to the highest call_id it handled.
 * Any schema version change, up or down, drops and recreates the table and discards the stored
 * rows.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class MonitorDatabase extends SQLiteOpenHelper {


    /**
     * _id is the row key; call_id defaults to 0 and is the mark that queryCosts and deleteByCallId
     * compare against.
     */
    private String createTableSql = "CREATE TABLE IF NOT EXISTS tb_cost (_id INTEGER PRIMARY KEY, call_id INTEGER DEFAULT 0, " +
            "clientTimestamp INTEGER DEFAULT 0, " +
            "appVersion VARCHAR, uid VARCHAR, errorCode VARCHAR, " +
            "cmd VARCHAR, apnType VARCHAR, kwaiGameSDKVersion VARCHAR," +
            " cost VARCHAR, remoteip VARCHAR)";

    private String dropTableSql = "DROP TABLE IF EXISTS tb_cost";


    MonitorDatabase(Context context) {
        // Version 3 is compared with the stored version on open, and any difference rebuilds the
        // table through onUpgrade or onDowngrade.
        super(context, "all_cost_report.db", null, 3);
    }

    long insertCost(ContentValues contentValues) {
        // Returns the new row id, or -1 if SQLite could not insert; keys in contentValues must
        // match tb_cost column names.
        return getWritableDatabase().insert("tb_cost", null, contentValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }


    /**
     * Recreates the table when the database version goes down.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop and create share one transaction: if either fails, the error is logged and
            // endTransaction rolls back, because setTransactionSuccessful was never reached.
            db.beginTransaction();
            db.execSQL(dropTableSql);
            db.execSQL(createTableSql);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Flog.e("monitor", " onDowngrade " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are not migrated, so every stored record is lost on upgrade.
        db.execSQL(dropTableSql);
        db.execSQL(createTableSql);
        Flog.d("monitor", "onUpgrade create new Table success");
    }

    int deleteByCallId(long callId) {
        // Both bound arguments are the same callId, so the condition means call_id <= callId: for
        // callId 10, rows up to 10 go and 11 stays. Returns the deleted row count.
        return getWritableDatabase().delete(
                "tb_cost",
                "call_id<? or call_id =?",
                new String[]{callId + "", callId + ""});
    }

    List<ContentValues> queryCosts(int limit, long callId) {
        // A limit of zero or less leaves limitStr null, which the query treats as no LIMIT clause.
        String limitStr = null;
        if (limit > 0) {
            limitStr = limit + "";
        }
        List<ContentValues> contentValuesList = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = getReadableDatabase().query("tb_cost", new String[]{"call_id",
                            "clientTimestamp",
                            "uid",
                            "cmd",
                            "errorCode",
                            "cost",
                            "appVersion",
                            "kwaiGameSDKVersion",
                            "apnType",
                            "remoteip"},
                    "call_id>?",
                    new String[]{callId + ""},
                    null,
                    null,
                    "clientTimestamp asc",
                    limitStr);

            if (cursor != null && cursor.getCount() > 0) {
                int callIdIndex = cursor.getColumnIndex("call_id");
                int clientTimeStampIndex = cursor.getColumnIndex("clientTimestamp");
                int uidIndex = cursor.getColumnIndex("uid");
                int cmdIndex = cursor.getColumnIndex("cmd");
                int errorCodeIndex = cursor.getColumnIndex("errorCode");
                int costIndex = cursor.getColumnIndex("cost");
                int appVersionIndex = cursor.getColumnIndex("appVersion");
                int kwaiGameSdkVersionIndex = cursor.getColumnIndex("kwaiGameSDKVersion");
                int apnTypeIndex = cursor.getColumnIndex("apnType");
                int remoteIpIndex = cursor.getColumnIndex("remoteip");

                // Besides the SQL limit, the loop stops once the list holds more than 50 entries,
                // so at most 51 rows come back: with limit 0, callId 5 and 80 matching rows, the
                // 51 oldest by clientTimestamp are returned.
                while (cursor.moveToNext() && contentValuesList.size() <= 50) {
                    // A row that fails to read is skipped and the loop moves on; cost and apnType
                    // are read as integers here.
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("call_id", cursor.getLong(callIdIndex));
                        contentValues.put("clientTimestamp", cursor.getLong(clientTimeStampIndex));
                        contentValues.put("uid", cursor.getString(uidIndex));
                        contentValues.put("cmd", cursor.getString(cmdIndex));
                        contentValues.put("errorCode", cursor.getString(errorCodeIndex));
                        contentValues.put("cost", cursor.getInt(costIndex));
                        contentValues.put("appVersion", cursor.getString(appVersionIndex));
                        contentValues.put("kwaiGameSDKVersion", cursor.getString(kwaiGameSdkVersionIndex));
                        contentValues.put("apnType", cursor.getInt(apnTypeIndex));
                        contentValues.put("remoteip", cursor.getString(remoteIpIndex));
                        contentValuesList.add(contentValues);
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentValuesList;
    }
}
