/*
 * Holds process-wide SDK state in static fields: the Application context, init listener,
 * main-thread Handler, app name, a weak reference to the main Activity, two listener lists and the
 * developer config Properties. Setters are plain assignments with no checks, so getters return
 * null until the matching setter or initMain has run. Config values are loaded lazily from
 * allin_developer_config.properties through AllInSdkUtil on the first getProperties call, with
 * empty values dropped, and setProperties can merge more entries on top; getPropertieByKey and
 * getScreen read through that cache. Activity listener changes are posted to the UI thread via
 * ThreadUtil, while application listener changes happen on the calling thread.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PublishAppMarket;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @comment 全局可共享的数据存储处
 */
public class GlobalData {

    private static Application sContext;

    private static AllInInitListener sAllInSdkListener;

    private static String sAppName;

    private static Properties sProperties;

    private static Handler sMainThreadHanlder;

    /**
     * Copy-on-write lists let lifecycle dispatch iterate over a snapshot while listeners are added
     * or removed, without ConcurrentModificationException.
     */
    private static List<ActivityLifeCycleListener> sActivityLifeCycleListener = new CopyOnWriteArrayList<>();

    private static List<IApplicationListener> sApplicationListeners = new CopyOnWriteArrayList<>();

    /**
     * Held weakly so this static field does not keep the Activity alive after it is gone;
     * getMainActivity then returns null.
     */
    private static WeakReference<Activity> weakMainActivity;

    public static String getAppName() {
        return sAppName;
    }

    /**
     * Takes whatever Activity the lifecycle manager saw last as the main Activity, so this must
     * run while that Activity is current; a null last Activity yields a reference whose get() is
     * null.
     */
    public static void initMain(String appName) {
        sAppName = appName;
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        weakMainActivity = new WeakReference<Activity>(activity);
    }

    public static Application getContext() {
        return sContext;
    }

    public static void setContext(Application context) {
        sContext = context;
    }

    public static AllInInitListener getAllInSdkListener() {
        return sAllInSdkListener;
    }

    public static void setAllInSdkListener(AllInInitListener allInSdkListener) {
        sAllInSdkListener = allInSdkListener;
    }

    public static Handler getMainThreadHanlder() {
        return sMainThreadHanlder;
    }

    public static void setMainThreadHanlder(Handler mainThreadHanlder) {
        GlobalData.sMainThreadHanlder = mainThreadHanlder;
    }

    public static List<ActivityLifeCycleListener> getActivityLifeCycleListener() {
        return sActivityLifeCycleListener;
    }

    /**
     * @param listener 添加生命周期监听
     */
    public static void addActivityLifeCycleListener(final ActivityLifeCycleListener listener) {
        // The add runs later on the UI thread, so the listener may not be registered yet when this
        // method returns; the contains check keeps each listener in the list at most once.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (!sActivityLifeCycleListener.contains(listener)) {
                    sActivityLifeCycleListener.add(listener);
                }
            }
        });
    }

    /**
     * @param listener 移除生命周期监听
     */
    public static void removeActivityLifeCycleListener(final ActivityLifeCycleListener listener) {
        // Removal is also deferred to the UI thread, so it stays ordered after any earlier add
        // posted the same way.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (sActivityLifeCycleListener.contains(listener)) {
                    sActivityLifeCycleListener.remove(listener);
                }
            }
        });
    }

    /**
     * 监听application的生命周期
     */
    public static void addApplication(IApplicationListener application) {
        // Runs on the caller's thread, unlike the Activity listener methods; a listener already
        // present is ignored.
        if (!sApplicationListeners.contains(application)) {
            sApplicationListeners.add(application);
        }
    }

    /**
     * 移除application区域的接口
     */
    public static void removeApplication(IApplicationListener application) {
        if (sApplicationListeners.contains(application)) {
            sApplicationListeners.remove(application);
        }
    }

    /**
     * 获取所有的application
     */
    public static List<IApplicationListener> getApplications() {
        return sApplicationListeners;
    }

    /**
     * Only the application listeners are cleared; Activity listeners, properties and the other
     * fields keep their values.
     */
    public static void clean() {
        sApplicationListeners.clear();
    }

    public static Properties getProperties() {
        // Loaded only once: after a successful load, or after setProperties has created the
        // object, the file is never read again. A failed load leaves the field null, so the next
        // call tries again.
        if (sProperties == null) {
            sProperties = AllInSdkUtil.getProperties(getContext(), "allin_developer_config.properties");
            if (sProperties != null) {
                // Empty string values are removed through the iterator so that callers see those
                // keys as missing and fall back to their defaults; each removal is logged at debug
                // level.
                Iterator it = sProperties.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (entry.getValue() instanceof String) {
                        if (TextUtils.isEmpty((String) entry.getValue())) {
                            it.remove();
                            Flog.d("properties", entry.getKey() + "=" + entry.getValue());
                        }
                    }
                }
            }

        }
        // On a failed load callers get a fresh empty Properties instead of null, but that object
        // is not cached, so changes made to it are lost.
        return sProperties == null ? new Properties() : sProperties;
    }

    public static String getPropertieByKey(String key, String defaultValue) {
        String value = getProperties().getProperty(key, defaultValue);
        // Non-empty values are trimmed; a null or empty result, such as a null default for a
        // missing key, is returned as it is.
        if (!TextUtils.isEmpty(value)) {
            return value.trim();
        } else {
            return value;
        }
    }

    public static String getScreen() {
        // A configured allin_app_orientation value wins. Otherwise the current display rotation
        // decides: 90 and 270 degrees count as landscape, and 0 and 180 as portrait.
        if (getProperties().containsKey("allin_app_orientation")) {
            return getProperties().getProperty("allin_app_orientation", "landscape");
        }
        try {
            final int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getOrientation();
            if (rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270) {
                return "landscape";
            } else {
                return "portrait";
            }
        } catch (Exception e) {
            // Any failure, such as a null context before setContext, gives an empty string instead
            // of an orientation.
            return "";
        }
    }

    public static Activity getMainActivity() {
        if (weakMainActivity == null) {
            return null;
        }
        return weakMainActivity.get();
    }

    public static void setProperties(Map<String, String> properties) {
        // Entries merge over any values already loaded from the file. If this runs before
        // getProperties, it creates the cache, and the file is then never loaded. Values added
        // here are not filtered for emptiness.
        if (sProperties == null) {
            sProperties = new Properties();
        }
        sProperties.putAll(properties);
    }

    public static void setPublishAppMarket(String publishAppMarket) {

    }

    public static String getMetaDataByKey(String key) {
        return AllInSdkUtil.getMetaDataByKey(key);
    }

    public static String getPublishAppMarket() {
        return PublishAppMarket.get();
    }
}
