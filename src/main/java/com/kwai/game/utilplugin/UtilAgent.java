/*
 * Gives Unity native helpers for app info, exiting, the settings screen, the clipboard and saving
 * images to the gallery. Most methods answer through their return value and rely on
 * UnityPlayer.currentActivity. saveImageToGallery instead copies a file into Pictures/<app name>
 * and reports the outcome to the "UtilAgent" object through OnSaveImageCallback as JSON with code
 * 0 or -1. It then asks the media scanner to index the copy. getAppName supplies that folder name;
 * it returns null on failure, and files then go straight into Pictures.
 */
package com.kwai.game.utilplugin;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilAgent {
    private static boolean DEBUG;

    private static final String TAG = UtilAgent.class.getName();
    private static final String Target = "UtilAgent";

    /**
     * Returns this package's versionCode, or 0 if any step of the lookup throws.
     */
    private static int getVersionCode() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Posts System.exit(0) to the main looper, so the exit runs on the main thread after its
     * current message rather than on the calling thread.
     */
    private static void exit() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
    }

    private static void jumpToSetting() {
        Context context =  UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent();
        // NEW_TASK is needed because startActivity is called on the application context, not on an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package:<name> URI makes the settings screen open on this app's own details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    private static void copyTextToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service the call returns quietly; nothing is copied and nothing is
        // reported.
        if (null == clipboard) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("data", text));
    }

    /**
     * Returns null when there is no service, no primary clip, a clip whose type is not text/plain,
     * no first item, or an item with no text.
     */
    private static String getTextFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null == clipboard) {
            return null;
        }
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }

        ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
        if (null != clipDescription && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (null == clipData) {
                return null;
            }

            // Only the first item is read; further items in a multi-item clip are ignored.
            ClipData.Item item = clipData.getItemAt(0);
            if (null == item) {
                return null;
            }

            CharSequence chars = item.getText();
            if (null == chars) {
                return null;
            }
            return chars.toString();
        }
        return null;
    }

    private static String getSystemVersion() {
        // Returns the release name string, unlike getApiLevel, which returns the integer SDK
        // level.
        return android.os.Build.VERSION.RELEASE;
    }

    private static int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    private static void saveImageToGallery(String path) throws JSONException {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // An empty path or a missing file returns without any Unity callback; only the copy step
        // reports back.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            return;
        }

        // Example: path /sdcard/tmp/shot.png with app label "Game" gives the destination
        // Pictures/Game/shot.png.
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        String appName = getAppName(context);
        if (null != appName) {
            directory += "/" + appName;
        }

        File dir = new File(directory);
        // mkdirs signals failure by returning false rather than throwing; a failure then surfaces
        // as an IOException when the output stream opens, which reports code -1.
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File destFile = new File(directory + "/" + sourceFile.getName());
        // When the source already is the destination, the copy and callback are skipped; copying a
        // file onto itself would truncate it. The scan below still runs.
        if (!sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            JSONObject json = new JSONObject();
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                json.put("code", 0);
                UnityPlayer.UnitySendMessage(Target, "OnSaveImageCallback", json.toString());
            } catch (IOException e) {
                e.printStackTrace();

                // Any I/O failure reports -1; a JSONException from put is declared on the method
                // and propagates to the caller.
                json.put("code", -1);
                UnityPlayer.UnitySendMessage(Target, "OnSaveImageCallback", json.toString());
            }
        }

        // Runs whether or not a copy happened, so a file already in the gallery folder is still
        // indexed.
        MediaScannerConnection.scanFile(context, new String[]{destFile.getPath()}, null, null);
    }

    public static String getAppName(Context context) {
        try {
            // labelRes is 0 when the label is a literal string rather than a resource; getString
            // then throws, and null is returned.
            int id = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
