/*
 * Keeps monitoring records in a local SQLite table, tb_cost, and offers package-level insert,
 * delete-up-to-an-id and paged query. A version change in either direction drops the table and
 * creates it again, so stored rows are lost whenever the opened file's version differs. query
 * returns rows whose call_id is above an offset, oldest client timestamp first, each copied into a
 * ContentValues with ten columns.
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

public class CostDbHelper extends SQLiteOpenHelper {

    /**
     * call_id and clientTimestamp default to 0 when an insert leaves them out. _id is the row key,
     * while delete and query filter on call_id instead.
     */
    private String createSql = "CREATE TABLE IF NOT EXISTS tb_cost (_id INTEGER PRIMARY KEY, call_id INTEGER DEFAULT 0, clientTimestamp INTEGER DEFAULT 0, appVersion VARCHAR, uid VARCHAR, errorCode VARCHAR, cmd VARCHAR, apnType VARCHAR, kwaiGameSDKVersion VARCHAR, cost VARCHAR, remoteip VARCHAR)";
    private String dropSql = "DROP TABLE IF EXISTS tb_cost";

    CostDbHelper(Context context) {
        // Version 3: opening a file stored with any other version runs onUpgrade or onDowngrade,
        // and both discard existing rows.
        super(context, "all_cost_report.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createSql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drop and create run in one transaction, so a failure between them rolls back to the old
        // table. Errors are only logged, and endTransaction in finally commits only if
        // setTransactionSuccessful was reached.
        try {
            database.beginTransaction();
            database.execSQL(dropSql);
            database.execSQL(createSql);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Flog.e("monitor", " onDowngrade " + e.getMessage());
        } catch (Throwable t) {
            Flog.e("monitor", " onDowngrade " + t.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Unlike onDowngrade there is no transaction or catch here, so an exception propagates to
        // whoever opened the database.
        database.execSQL(dropSql);
        database.execSQL(createSql);
        Flog.d("monitor", "onUpgrade create new Table success");
    }

    long insert(ContentValues contentValues) {
        return getWritableDatabase().insert("tb_cost", null, contentValues);
    }

    int delete(long callId) {
        // Removes every row whose call_id is less than or equal to callId. The value is bound once
        // per placeholder. Example: callId 7 removes rows 3 and 7 and keeps 8.
        return getWritableDatabase().delete("tb_cost", "call_id<? or call_id =?", new String[]{callId + "", callId + ""});
    }

    List<ContentValues> query(int limit, long offset) {
        // A limit of zero or below becomes null, which means no LIMIT clause.
        String limitStr = limit > 0 ? String.valueOf(limit) : null;
        List<ContentValues> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selects rows with call_id greater than offset, ordered by clientTimestamp ascending.
            cursor = getReadableDatabase().query("tb_cost",
                    new String[]{"call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost", "appVersion",
                            "kwaiGameSDKVersion", "apnType", "remoteip"}, "call_id>?", new String[]{offset + ""},
                    null,
                    null, "clientTimestamp asc", limitStr);
            if (cursor != null && cursor.getCount() > 0) {
                int idIndex = cursor.getColumnIndex("call_id");
                int clientTimestampIndex = cursor.getColumnIndex("clientTimestamp");
                int uidIndex = cursor.getColumnIndex("uid");
                int cmdIndex = cursor.getColumnIndex("cmd");
                int errorCodeIndex = cursor.getColumnIndex("errorCode");
                int costIndex = cursor.getColumnIndex("cost");
                int appVersionIndex = cursor.getColumnIndex("appVersion");
                int kwaiGameSDKVersionIndex = cursor.getColumnIndex("kwaiGameSDKVersion");
                int apnTypeIndex = cursor.getColumnIndex("apnType");
                int remoteipIndex = cursor.getColumnIndex("remoteip");
                while (cursor.moveToNext()) {
                    // The check runs before each add, so at most 51 records come back whatever
                    // limit allows.
                    if (records.size() > 50) {
                        break;
                    }
                    ContentValues contentValues = new ContentValues();
                    // A row whose reads throw is skipped instead of aborting the whole query.
                    try {
                        contentValues.put("call_id", cursor.getLong(idIndex));
                        contentValues.put("clientTimestamp", cursor.getLong(clientTimestampIndex));
                        contentValues.put("uid", cursor.getString(uidIndex));
                        contentValues.put("cmd", cursor.getString(cmdIndex));
                        contentValues.put("errorCode", cursor.getString(errorCodeIndex));
                        contentValues.put("cost", cursor.getInt(costIndex));
                        contentValues.put("appVersion", cursor.getString(appVersionIndex));
                        contentValues.put("kwaiGameSDKVersion", cursor.getString(kwaiGameSDKVersionIndex));
                        contentValues.put("apnType", cursor.getInt(apnTypeIndex));
                        contentValues.put("remoteip", cursor.getString(remoteipIndex));
                        records.add(contentValues);
                    } catch (Exception e) {
                        // skip rows that cannot be read
                    }
                }
            }
            return records;
        } finally {
            // The cursor is closed even if the query or a read throws past the row catch.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
