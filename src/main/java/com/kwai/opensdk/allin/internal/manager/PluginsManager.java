/*
 * Reads plugin class names from an XML asset, creates each through its public no-argument
 * constructor, and returns the first instance that matches a requested type. The list is built on
 * the first getPluginInstance call and then kept for the life of the process, so a class that
 * failed once is never tried again. Every access goes through the synchronized lookup, so
 * concurrent first calls parse the asset only once.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.util.Xml;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the channel plugins named in assets/allin_plugin_config.xml, once each:
 * {@code <plugins><plugin name="fully.qualified.ClassName"/></plugins>}.
 */
public class PluginsManager {

    private static final String TAG = "PluginsManager";

    private static final PluginsManager sInstance = new PluginsManager();

    /**
     * Null until the first lookup. After that it is never null, but it is empty when the asset is
     * missing or cannot be parsed.
     */
    private List<Object> plugins;

    public static PluginsManager getInstance() {
        return sInstance;
    }

    /**
     * The first configured plugin that implements the type, or null.
     */
    public synchronized <T> T getPluginInstance(Class<T> type) {
        if (plugins == null) {
            plugins = loadPlugins();
        }
        for (Object plugin : plugins) {
            // isInstance also matches subclasses and implementers, so when two plugins implement
            // the same interface, the one listed first in the XML wins.
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    private static List<Object> loadPlugins() {
        List<Object> list = new ArrayList<>();
        InputStream in = null;
        try {
            in = GlobalData.getContext().getAssets().open(Constant.Plugins);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    try {
                        // A missing name attribute makes forName fail as well. Each plugin's
                        // failure is caught and logged on its own, and the remaining plugins still
                        // load.
                        list.add(Class.forName(name).newInstance());
                    } catch (Exception e) {
                        Flog.e(TAG, "plugin " + name + ": " + e);
                    }
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return list;
    }
}
