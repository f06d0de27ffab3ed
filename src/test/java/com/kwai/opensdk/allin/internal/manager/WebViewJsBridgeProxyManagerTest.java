package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;
import com.kwai.opensdk.allin.internal.view.webpage.DefaultWebView;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewJsBridgeProxyManagerTest {

    /** An address under a domain that the bridge allows. */
    private static final String ALLOWED = "https://h5.kuaishou.com/event";
    /**
     * A host outside the allowed domain, used to show that the bridge refuses it.
     */
    private static final String OTHER = "https://other.example.com/event";

    /**
     * Registered under the name GameBridge in every window, so its heard list records what page
     * scripts sent to the game.
     */
    private final Heard gameBridge = new Heard();

    private WebView window(Activity game, String url) {
        AllInWebViewClient client = new AllInWebViewClient();
        client.activity = game;
        client.config = new AllInWebViewConfig();
        client.config.windowStyle = AllInWebViewWindowStyle.FloatWindow;
        client.bridgeMap = Collections.singletonMap("GameBridge", gameBridge);
        WebViewManager manager = new WebViewManager(client);
        manager.openUrl(url);
        // Returns the inner WebView, whose shadow exposes the added interfaces and the evaluated
        // scripts.
        return ((BaseWebView) manager.getView()).getWebView();
    }

    @Test
    public void allowedPagesReachTheHandlersAndOthersAreRefused() throws Exception {
        Activity game = Host.start();
        WebView web = window(game, ALLOWED);
        // The cookie is set for the allowed address; the OTHER page checked below gets none.
        assertTrue(CookieManager.getInstance().getCookie(ALLOWED).contains("app_id=ksgamedemo"));
        for (String name : new String[]{"AllInActivity", "AllInClient", "AllInUtil"}) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        Object bridge = shadowOf(web).getJavascriptInterface("GameBridge");
        // The method is called by reflection because the interface is only known as Object. The
        // JSON string reaches the game's handler, and after the settle the listener holds the
        // single entry result {"item":7}.
        bridge.getClass().getMethod("call", String.class).invoke(bridge, "{\"item\":7}");
        Host.settle(20);
        assertEquals(Collections.singletonList("result {\"item\":7}"), gameBridge.heard);

        // Host.navigate returns true when the bridge consumes the address. The callback named in
        // the query is answered with code 0 through evaluated JavaScript.
        assertTrue(Host.navigate(web, "jsbridge://toast/show?text=Hi&callback=cb"));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:cb({\"code\":0})", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(Host.navigate(web, "jsbridge://clipboard/copy?text=abc"));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Host.navigate(web, "jsbridge://appinfo/nothing?callback=cb"));
        // An unknown action is still consumed, but it answers code -1 and names the action in msg.
        assertEquals("javascript:cb({\"code\":-1,\"msg\":\"unknown action: nothing\"})", shadowOf(web).getLastEvaluatedJavascript());
        // An ordinary https address inside the domain is not consumed; it is left to the WebView.
        assertFalse(Host.navigate(web, "https://h5.kuaishou.com/next"));

        WebView other = window(game, OTHER);
        assertNull(CookieManager.getInstance().getCookie(OTHER));
        assertFalse(Host.navigate(other, "jsbridge://clipboard/copy?text=stolen"));
        // The clipboard still holds abc, which proves that the refused copy from the other page
        // had no effect.
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The url parameter is encoded so that its own colon and slashes survive inside the query.
        assertTrue(Host.navigate(web, "jsbridge://webpage/open?url=" + Uri.encode(ALLOWED + "/help") + "&title=Help"));
        Activity helpPage = Host.launchNext();
        DefaultWebView help = (DefaultWebView) ((android.view.ViewGroup) helpPage.findViewById(android.R.id.content)).getChildAt(0);
        WebView helpWeb = help.getWebView();
        assertEquals(ALLOWED + "/help", shadowOf(helpWeb).getLastLoadedUrl());
        shadowOf(helpWeb).getWebViewClient().onPageFinished(helpWeb, ALLOWED + "/help");
        assertEquals("javascript:setTopRightBtn()", shadowOf(helpWeb).getLastEvaluatedJavascript());
        // The page's reply arrives as a JSON string wrapped in another JSON string, the way
        // evaluateJavascript returns values. Unwrapped, it gives the text Rules and the click name
        // showRules.
        shadowOf(helpWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"text\\\":\\\"Rules\\\",\\\"clickName\\\":\\\"showRules\\\"}\"");
        TextView right = (TextView) ResourceManager.findViewByName(helpPage, help, "right_tv");
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Rules", right.getText().toString());
        right.performClick();
        Host.settle(20);
        // The click calls the page function named in clickName with an empty object.
        assertEquals("javascript:showRules({})", shadowOf(helpWeb).getLastEvaluatedJavascript());

        ResourceManager.findViewByName(helpPage, help, "back_iv").performClick();
        assertEquals("javascript:goBackFlag()", shadowOf(helpWeb).getLastEvaluatedJavascript());
        // Back first asks the page through goBackFlag. The activity stays open until a reply
        // arrives, and a null reply lets it finish.
        assertFalse(helpPage.isFinishing());
        shadowOf(helpWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(helpPage.isFinishing());
    }
}
