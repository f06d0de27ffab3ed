/*
 * Content provider over one SQLite table, tb_cost, which holds monitoring rows. Its authority is
 * the app package name plus ".monitor", and only the path tb_cost (match code 1) is served.
 * attachInfo runs before onCreate and sets up the environment, the shared content URI and the
 * matcher; onCreate then builds the database helper. query copies a fixed set of columns into a
 * MatrixCursor so the raw database cursor can be closed before returning, and every operation logs
 * failures and returns null or 0 instead of throwing.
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

import com.kwai.opensdk.allin.internal.env.SdkEnvironment;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class MonitorProvider extends ContentProvider {

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private CostDbHelper dbHelper;
    /**
     * Static so callers can build URIs without a provider instance; it stays null until attachInfo
     * has run.
     */
    private static Uri contentUri;


    public static Uri getContentUri() {
        return contentUri;
    }
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // 初始化SDKEnv
        SdkEnvironment.getInstance().init(context);
        // 初始化Uri类型
        String authority = context.getPackageName() + ".monitor";
        contentUri = Uri.parse("content://" + authority + "/tb_cost");
        // 初始化UriMatcher
        uriMatcher.addURI(authority, "tb_cost", 1);
    }


    @Override
    public boolean onCreate() {
        // Only builds the helper; each operation reaches the database through getWritableDatabase.
        dbHelper = new CostDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        if (uri == null) {
            return null;
        }
        Cursor rawCursor = null;
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    // Unmatched URIs take the default branch and get a null cursor.
                    rawCursor = dbHelper.getWritableDatabase().query("tb_cost", projection, selection, selectionArgs,
                            null, null, sortOrder);
                    if (rawCursor != null) {
                        // The columns come from the caller's projection, but each row below always
                        // has ten values in a fixed order. The projection must name those ten
                        // columns in the same order, or addRow fails for each row and every row is
                        // dropped.
                        cursor = new MatrixCursor(projection, rawCursor.getCount());
                        int call_id = rawCursor.getColumnIndex("call_id");
                        int clientTimestamp = rawCursor.getColumnIndex("clientTimestamp");
                        int uid = rawCursor.getColumnIndex("uid");
                        int cmd = rawCursor.getColumnIndex("cmd");
                        int errCode = rawCursor.getColumnIndex("errorCode");
                        int cost = rawCursor.getColumnIndex("cost");
                        int app_version = rawCursor.getColumnIndex("appVersion");
                        int kwai_sdk_version = rawCursor.getColumnIndex("kwaiGameSDKVersion");
                        int apnType = rawCursor.getColumnIndex("apnType");
                        int remote_ip = rawCursor.getColumnIndex("remoteip");
                        while (rawCursor.moveToNext()) {
                            try {
                                List<Object> list = new ArrayList<>();
                                list.add(rawCursor.getLong(call_id));
                                list.add(rawCursor.getLong(clientTimestamp));
                                list.add(rawCursor.getString(uid));
                                list.add(rawCursor.getString(cmd));
                                list.add(rawCursor.getString(errCode));
                                list.add(rawCursor.getInt(cost));
                                list.add(rawCursor.getString(app_version));
                                list.add(rawCursor.getString(kwai_sdk_version));
                                list.add(rawCursor.getInt(apnType));
                                list.add(rawCursor.getString(remote_ip));

                                cursor.addRow(list);
                            } catch (Exception e) {
                                // A row that fails to read or to add is dropped, and the loop goes
                                // on with the next one.
                                continue;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // After an error, whatever cursor was built so far, possibly null or partly filled, is
            // still returned.
            Flog.e("monitor", t.getMessage());
        } finally {
            // The raw cursor is always closed here; the returned MatrixCursor holds copied values,
            // so it stays usable.
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "MONITOR_LOG";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Other URIs are ignored and get null.
        if (uri == null || uriMatcher.match(uri) != 1) {
            return null;
        }
        long id = 0;
        try {
            // SQLiteDatabase.insert returns -1 when the row cannot be added, and that value is
            // still appended to the returned URI.
            id = dbHelper.getWritableDatabase().insert("tb_cost", null, values);
            return ContentUris.withAppendedId(getContentUri(), id);
        } catch (Throwable e) {
            Flog.e("monitor", e.getMessage());
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = 0;
        if (uri == null || uriMatcher.match(uri) != 1) {
            return code;
        }
        try {
            // Returns the number of rows deleted; a null selection deletes every row in the table.
            code = dbHelper.getWritableDatabase().delete("tb_cost", selection, selectionArgs);
        } catch (Throwable t) {
            Flog.e("monitor", t.getMessage());
        }
        return code;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = 0;
        if (uri == null || uriMatcher.match(uri) != 1) {
            return code;
        }
        try {
            // Returns the number of rows updated, or 0 for an unmatched URI or an error.
            code = dbHelper.getWritableDatabase().update("tb_cost", values, selection, selectionArgs);
        } catch (Throwable t) {
            Flog.e("monitor", t.getMessage());
        }
        return code;
    }
}
