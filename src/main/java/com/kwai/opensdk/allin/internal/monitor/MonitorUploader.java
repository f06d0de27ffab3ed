/*
 * Collects monitoring records, stores them, and uploads them in batches as JSON. enqueue hands
 * each record to UploadThread, a HandlerThread that does all storage and batching on its own
 * looper. MonitorStorage writes through a content provider, or through CostDbHelper if probing the
 * provider fails. A flush loads up to 50 records and posts them. On an accepted response the
 * thread deletes rows up to the batch's last call_id and sends the next batch, repeating until
 * storage is empty. Failures and empty batches schedule a QUIT after one idle minute; QUIT ends
 * the thread and nulls uploadThread under lock, so the next enqueue starts a new one.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorUploader {

    /**
     * Created in init. saveRecord, drainPending and deleteUploaded all use it, so init must run
     * before any record is handled.
     */
    private static MonitorStorage storage;

    /**
     * Set to null when the thread quits after idling, and enqueue then recreates it under lock.
     */
    private static UploadThread uploadThread = new UploadThread();
    private static final Object lock = new Object();
    /**
     * Device fields are filled once, lazily, by upload. Each upload then overwrites gid and
     * monitorInfos on this same shared object.
     */
    private static JSONObject baseInfo;

    public static void init(Context context) {
        storage = new MonitorStorage();
        // The isAlive check keeps a second init from calling start on a thread that is already
        // running.
        if (!uploadThread.isAlive()) {
            uploadThread.start();
        }
    }

    public static void enqueue(final ContentValues values) {
        // The same lock guards the QUIT handler, so the field cannot be nulled between the check
        // and queueRecord.
        synchronized (lock) {
            if (uploadThread == null) {
                // the thread quit after being idle; restart it and queue once its looper is ready
                uploadThread = new UploadThread() {
                    @Override
                    protected void onLooperPrepared() {
                        super.onLooperPrepared();
                        uploadThread.queueRecord(values);
                    }
                };
                uploadThread.start();
            } else {
                uploadThread.queueRecord(values);
            }
        }
    }

    private static void deleteUploaded(long callId) {
        try {
            // Deletes every stored record whose call_id is at or below callId. Failures are only
            // logged, so the ack path still loads the next batch.
            storage.delete(callId);
        } catch (Throwable t) {
            Flog.e("monitor", t.getMessage());
        }
    }

    private static List<ContentValues> loadRecords(int limit, long offset) {
        return storage.query(limit, offset);
    }

    /**
     * Sends one record as a single-item batch, used when it could not be stored. call_id is left
     * out because it only tracks the local position.
     */
    private static void toJsonAndUpload(ContentValues contentValues) {
        List<JSONObject> infos = new ArrayList<JSONObject>();
        JSONObject object = new JSONObject();
        for (String key : contentValues.keySet()) {
            try {
                if (!"call_id".equals(key)) object.put(key, contentValues.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        infos.add(object);
        upload(infos);
    }

    private static void upload(List<JSONObject> infos) {
        if (infos.size() <= 0) {
            return;
        }
        if (baseInfo == null) {
            initBaseInfo();
        }

        JSONArray jsonArray = new JSONArray();
        for (JSONObject item : infos) {
            try {
                // Every item gets the app id, game user id, system version and channel. The uid
                // set here replaces the uid stored with the record.
                item.put("gameAppId", GlobalData.getPropertieByKey("kwai_app_id", ""));
                item.put("uid", AllInSDKClient.getGameId());
                item.put("systemVersion", DataUtil.getSystemVersion());
                item.put("packageChannel", AllInSDKClient.getChannel());
                jsonArray.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
                baseInfo.put("gid", DataUtil.getGlobalId());
            }
            // Replaces the previous batch on the shared baseInfo object.
            baseInfo.put("monitorInfos", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), baseInfo.toString());
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                .post(requestBody)
                .url(Constant.getMonitorUrl());

        // The call runs asynchronously. Its callbacks do not touch storage themselves; they only
        // call requestUpload or retryLater on the upload thread.
        OkHttpManager.getOkHttpClient(null).newCall(builder.build())
                .enqueue(new OkHttpManager.OkHttpCallBack("monitor", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure the batch stays stored. retryLater clears uploading
                        // and starts the idle countdown, so those rows wait for a later flush.
                        uploadThread.retryLater();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        boolean success = false;
                        if (response != null && response.isSuccessful()) {
                            String resStr = null;
                            try {
                                if (response.body() != null) {
                                    resStr = response.body().string();
                                }
                                if (!TextUtils.isEmpty(resStr)) {
                                    JSONObject jsonObject = new JSONObject(resStr);
                                    int status = jsonObject.optInt("status", -1);
                                    // Status 0 means the batch was accepted. requestUpload posts
                                    // UPLOAD_ACKED with lastCallId, which deletes the sent rows
                                    // and sends the next batch.
                                    if (status == 0) {
                                        success = true;
                                        uploadThread.requestUpload();
                                    } else {
                                        success = false;
                                        int result = jsonObject.optInt("result", -1);
                                        // A rejected status with result 99999 is still acked, so
                                        // the rows are deleted. success stays false, so retryLater
                                        // also runs below.
                                        if (result == 99999) {
                                            uploadThread.requestUpload();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached for a non-2xx response, an empty body, unparsable JSON or a
                        // rejected status.
                        if (!success) {
                            uploadThread.retryLater();
                        }
                    }
                }));
    }

    private static void initBaseInfo() {
        baseInfo = new JSONObject();

        try {
            String deviceId = DataUtil.getDeviceId();
            String kanasId = DataUtil.getKanasId();
            String oaId = DataUtil.getOaId();
            Flog.encode(deviceId + " " + kanasId + " " + oaId);
            baseInfo.put("model", DataUtil.getDeviceModel());
            baseInfo.put("deviceId", deviceId);
            baseInfo.put("oaid", oaId);
            baseInfo.put("clientType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All storage and batching work runs on this thread. handler exists only after
     * onLooperPrepared, so the package methods other than queueRecord must not be called before
     * then.
     */
    public static class UploadThread
            extends HandlerThread implements Handler.Callback {

        /**
         * Created lazily by handler(). requestUpload, retryLater and scheduleFlush read it
         * directly, so they need onLooperPrepared to have run.
         */
        private Handler handler;

        /**
         * The call_id of the last record in the batch in flight, sent with the ack. It is volatile
         * because it is written on this thread and read on an OkHttp callback thread.
         */
        private volatile long lastCallId;

        /**
         * True while a batch is in flight; startUpload ignores further UPLOAD messages while it is
         * set.
         */
        private volatile boolean uploading = false;

        UploadThread() {
            super("monitor_upload");
        }

        void requestUpload() {
            Message message = handler.obtainMessage(UPLOAD_ACKED);
            message.obj = lastCallId;
            handler.sendMessage(message);
        }

        void retryLater() {
            uploading = false;
            // Removing any pending QUIT first leaves a single idle timer and restarts its
            // one-minute countdown.
            handler.removeMessages(QUIT);
            handler.sendEmptyMessageDelayed(QUIT, IDLE_QUIT_DELAY);
        }

        void queueRecord(ContentValues values) {
            Handler handler = handler();
            // A new record cancels a pending quit, so the thread stays alive to store it.
            handler.removeMessages(QUIT);
            Message message = handler.obtainMessage(SAVE_RECORD);
            message.obj = values;
            handler.sendMessage(message);
        }

        /**
         * getLooper waits until this thread has prepared its looper, so a record queued right after
         * start still finds the handler.
         */
        private synchronized Handler handler() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            return handler;
        }

        /**
         * 60000 ms without work before the thread quits.
         */
        static final int IDLE_QUIT_DELAY = 1000 * 60;
        static final int QUIT = -1;
        static final int UPLOAD = 1;
        static final int UPLOAD_ACKED = 2;
        static final int SAVE_RECORD = 3;

        void scheduleFlush(int delay) {
            Message message = handler.obtainMessage(UPLOAD);
            handler.sendMessageDelayed(message, delay);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler();
            // The first flush comes five minutes after the looper starts, and only in the main
            // process. Other processes still save records.
            if (AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                scheduleFlush(1000 * 60 * 5);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case QUIT:
                    // Under the lock, so enqueue queues either before the check below or on a
                    // new thread.
                    synchronized (lock) {
                        if (uploadThread == null) return true;
                        // If an upload, save or ack is still queued, quitting is put off by
                        // another minute instead of dropping that work.
                        if (handler != null && (handler.hasMessages(UPLOAD) || handler.hasMessages(SAVE_RECORD) || handler.hasMessages(UPLOAD_ACKED))) {
                            handler.removeMessages(QUIT);
                            handler.sendEmptyMessageDelayed(QUIT, IDLE_QUIT_DELAY);
                            return true;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // quitSafely still runs messages that are already due. On older API
                            // levels only quit is available.
                            uploadThread.quitSafely();
                        } else {
                            uploadThread.quit();
                        }
                        // Lets enqueue see that the thread is gone and start a new one.
                        uploadThread = null;
                    }
                    break;
                case UPLOAD_ACKED:
                    // obj is the boxed Long set by requestUpload.
                    long callId = (long) msg.obj;
                    handleAcked(callId);
                    break;
                case UPLOAD:
                    startUpload();
                    break;
                case SAVE_RECORD: {
                    ContentValues values = (ContentValues) msg.obj;
                    saveRecord(values);
                    break;
                }
            }
            return true;
        }

        private void handleAcked(long allSucCallId) {
            // Deletes the acked rows, then sends the next batch. When nothing remains,
            // drainPending has already cleared uploading, and the idle quit is scheduled.
            deleteUploaded(allSucCallId);
            int count = drainPending();
            if (count <= 0) {
                uploading = false;
                handler.removeMessages(QUIT);
                handler.sendEmptyMessageDelayed(QUIT, IDLE_QUIT_DELAY);
            }
        }

        private void startUpload() {
            // Keeps a single batch in flight. The flag is set before draining, and only a
            // response, an empty load or retryLater clears it.
            if (uploading) return;
            uploading = true;
            drainPending();
        }

        //存储记录
        private static void saveRecord(ContentValues values) {
            // Stamps app version, SDK version and network subtype onto every record at save time,
            // replacing any values the caller put.
            values.put("appVersion", DataUtil.getAppVersionName());
            values.put("kwaiGameSDKVersion", DataUtil.getSDKVersion());
            values.put("apnType", NetworkUtil.getActiveNetworkSubType(GlobalData.getContext()));
            long id = 0;
            try {
                id = storage.insert(values);
            } catch (Throwable t) {
                Flog.e("monitor", t.getMessage());
            }
            long callId = values.getAsLong("call_id");
            // id stays 0 if the first insert threw or the store returned 0. One more insert is
            // then tried. If that one throws, id becomes -1 and the record is uploaded on its own
            // instead of stored.
            if (id == 0) {
                try {
                    id = storage.insert(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                    id = -1;
                }
                if (id == -1) {
                    toJsonAndUpload(values);
                }
            }
        }


        private int drainPending() {
            // Always reads from offset 0. Acked rows are deleted, so each batch starts at the
            // oldest remaining record.
            List<ContentValues> values = loadRecords(50, 0);
            if (values.size() <= 0) {
                uploading = false;
                return 0;
            }
            List<JSONObject> infos = new ArrayList<>();
            for (ContentValues contentValues : values) {
                JSONObject object = new JSONObject();
                for (String key : contentValues.keySet()) {
                    try {
                        if (!"call_id".equals(key)) object.put(key, contentValues.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                infos.add(object);
            }
            // Batches are in timestamp order, so this is the last record by timestamp. The later
            // ack deletes every row with call_id up to this value.
            lastCallId = values.get(values.size() - 1).getAsLong("call_id");
            upload(infos);
            // The batch size lets handleAcked tell whether anything was sent.
            return values.size();
        }
    }

    public static class MonitorStorage {

        /**
         * Set only when the constructor's provider probe throws.
         */
        private CostDbHelper dbHelper;

        /**
         * Read at construction, so GlobalData must already hold a context.
         */
        private ContentResolver resolver = GlobalData.getContext().getContentResolver();

        MonitorStorage() {
            try {
                // probe the content provider; fall back to a local database if it is unusable
                delete(-1);
            } catch (Exception e) {
                e.printStackTrace();
                resolver = null;
                dbHelper = new CostDbHelper(GlobalData.getContext());
            }
        }

        long insert(ContentValues values) {
            if (resolver != null) {
                Uri uri = resolver.insert(MonitorProvider.getContentUri(), values);
                // The row id is parsed from the last path segment of the returned uri.
                return ContentUris.parseId(uri);
            } else if (dbHelper != null && AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                try {
                    return dbHelper.insert(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                    return 0;
                }
            } else {
                return 0;
            }
        }

        int delete(long callId) {
            if (resolver != null) {
                return resolver.delete(MonitorProvider.getContentUri(),
                        "call_id<? or call_id =?", new String[]{callId + "", callId + ""});
            } else if (dbHelper != null && AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                try {
                    return dbHelper.delete(callId);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                    return 0;
                }
            } else {
                return 0;
            }
        }

        List<ContentValues> query(int limit, long offset) {
            // The provider path runs when a resolver exists or outside the main process, and any
            // error leaves an empty or partial list. In the main process without a resolver,
            // CostDbHelper is read directly.
            if (resolver != null || !AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                List<ContentValues> records = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // The query has no limit clause; the limit is applied while reading rows.
                    cursor = resolver.query(MonitorProvider.getContentUri(), new String[]{
                            "call_id",
                            "clientTimestamp",
                            "uid",
                            "cmd",
                            "errorCode",
                            "cost",
                            "appVersion",
                            "kwaiGameSDKVersion",
                            "apnType",
                            "remoteip",
                    }, "call_id>?", new String[]{offset + ""}, "clientTimestamp asc");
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
                            // Stops at limit rows, so drainPending's limit of 50 yields at most
                            // 50.
                            if (records.size() >= limit) {
                                break;
                            }
                            ContentValues contentValues = new ContentValues();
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
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return records;
            } else {
                return dbHelper.query(limit, offset);
            }
        }
    }

}
