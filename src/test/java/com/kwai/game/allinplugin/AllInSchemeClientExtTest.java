/*
 * Registers a listener for one listed scheme prefix through AllInSchemeClientExt.init. Four links
 * are then fed to the SDK's lifecycle manager as new intents, the way the host's game activity
 * would pass them on. Only links under the prefix that carry a query reach the listener. Each
 * arrives with decoded parameters, the path after the prefix and the prefix itself.
 */
package com.kwai.game.allinplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllInSchemeClientExtTest {

    @Test
    public void newIntentWithAListedSchemeReachesTheListener() throws Exception {
        Activity game = Host.start();
        List<String> results = new ArrayList<>();
        AllInSchemeClientExt.init(Arrays.asList("shopgame://open"),
                (parameters, path, schemeHost) -> results.add(new TreeMap<>(parameters) + " " + path + " " + schemeHost));
        // The main looper runs for 50 ms, so work queued by init finishes before the intents
        // arrive.
        Host.settle(50);

        // the host's game activity hands each new intent to the SDK from its onNewIntent
        for (String link : new String[]{"shopgame://open/room?id=7&name=a%20b", "shopgame://other/room?id=1",
                "shopgame://open/room", "shopgame://open?id=1&id=2"}) {
            ActivityLifeCycleManager.getInstance().onNewIntent(game, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        // Traced: the first link yields id=7 and name "a b" with path /room. The second has
        // another host and is not reported, and the third has no query and is not reported. The
        // fourth repeats id and is reported with id=1 and path "/". TreeMap sorts the keys so the
        // printed text is stable.
        assertEquals(Arrays.asList("{id=7, name=a b} /room shopgame://open", "{id=1} / shopgame://open"), results);
    }
}
