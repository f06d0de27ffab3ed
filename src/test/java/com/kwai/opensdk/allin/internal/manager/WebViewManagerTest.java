/*
 * Checks WebViewManager in both window styles. FullScreen starts AllInWebViewActivity holding a
 * GameWebView. There the test drives the shadow WebViewClient directly for certificate errors and
 * page events, evaluates a script, uses the share sheet and leaves with the back-to-game button.
 * FloatWindow attaches a FloatWebView to the game's content view, and close() removes it. One
 * Heard object serves as both the webViewListener and the script callback, so its heard list
 * records page start, page finish, script result and share choice in order.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.view.webpage.FloatWebView;
import com.kwai.opensdk.allin.internal.view.webpage.GameWebView;
import com.kwai.opensdk.common.util.ResourceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {

    private static final String URL = "https://example.com/event";

    private final Heard listener = new Heard();

    /**
     * shareValue is a bit mask of share options; each set bit becomes one entry in the share
     * sheet.
     */
    private WebViewManager open(Activity game, AllInWebViewWindowStyle style, int shareValue) {
        AllInWebViewClient client = new AllInWebViewClient();
        client.activity = game;
        client.config = new AllInWebViewConfig();
        client.config.windowStyle = style;
        client.config.shareValue = shareValue;
        client.webViewListener = listener;
        WebViewManager manager = new WebViewManager(client);
        manager.openUrl(URL);
        return manager;
    }

    @Test
    public void fullScreenAndWindowPagesAnswerTheGame() throws Exception {
        Activity game = Host.start();
        // KWAI and WECHAT are combined with bitwise or, so the sheet later holds exactly two
        // options.
        WebViewManager full = open(game, AllInWebViewWindowStyle.FullScreen,
                AllInWebViewShareOption.KWAI.getValue() | AllInWebViewShareOption.WECHAT.getValue());
        Activity page = Host.launchNext();
        assertTrue(page instanceof AllInWebViewActivity);
        GameWebView view = (GameWebView) full.getView();
        WebView web = view.getWebView();
        assertEquals(URL, full.getCurrentUrl());

        WebViewClient engine = shadowOf(web).getWebViewClient();
        // Each certificate error asks the user: one accepted does not accept the next.
        final List<String> ssl = new ArrayList<>();
        // Records each decision so the test can see that the second error got its own dialog and
        // its own answer.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                ssl.add("proceed");
            }

            public void cancel() {
                ssl.add("cancel");
            }
        };
        // The SslError argument is null; the flow under test uses only the handler and the dialog.
        engine.onReceivedSslError(web, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(20);
        engine.onReceivedSslError(web, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(20);
        assertEquals(Arrays.asList("proceed", "cancel"), ssl);
        engine.onPageStarted(web, URL, null);
        engine.onPageFinished(web, URL);
        full.evaluateScript("getScore", new JSONObject().put("level", 3), listener);
        Host.settle(50);
        assertEquals("javascript:getScore({\"level\":3})", shadowOf(web).getLastEvaluatedJavascript());
        // Feeding 42 to the captured callback is what produces the result 42 entry in the
        // listener.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");

        ResourceManager.findViewByName(game, view, "share_title_bar_iv").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup options = (ViewGroup) ResourceManager.findViewByName(game, sheet.getWindow().getDecorView(), "share_content");
        assertEquals(2, options.getChildCount());
        ((ViewGroup) options.getChildAt(1)).getChildAt(0).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("start", "finish", "result 42", "share WECHAT"), listener.heard);

        ResourceManager.findViewByName(game, view, "backgame").performClick();
        // The back-to-game button finishes the page activity.
        assertTrue(page.isFinishing());

        WebViewManager window = open(game, AllInWebViewWindowStyle.FloatWindow, 0);
        FloatWebView floating = (FloatWebView) window.getView();
        // The float page is attached directly to the game's content view rather than started as a
        // new activity.
        assertSame(game.findViewById(android.R.id.content), floating.getParent());
        assertEquals(URL, window.getCurrentUrl());
        window.close();
        Host.settle(50);
        assertNull(floating.getParent());
        // After close the current URL reads as empty, and a script asked of the closed page
        // answers FAIL at once, without any settle.
        assertEquals("", window.getCurrentUrl());
        listener.heard.clear();
        window.evaluateScript("getScore", null, listener);
        assertEquals(Arrays.asList("result FAIL"), listener.heard);
    }
}
