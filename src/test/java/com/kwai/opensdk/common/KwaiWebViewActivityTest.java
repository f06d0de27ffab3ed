/*
 * Opens KwaiWebViewActivity through its intent extras and drives its WebView by hand. On an
 * allowed page, the script result after page load sets the right-hand button, and a bridge URL
 * shows the red dot. Back asks the page first and finishes when the page answers null. A login
 * page finishes with RESULT_OK and the redirect URL once the redirect is reached, and an empty URL
 * finishes at once as cancelled. A pay-app link whose app is not installed leaves the pay page
 * open.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.game.example.Host;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KwaiWebViewActivityTest {

    /** An address under a domain that the bridge allows. */
    private static final String PAGE = "https://h5.kuaishou.com/protocol";

    /**
     * Building through setup makes the activity created, started and resumed before the checks.
     */
    private static KwaiWebViewActivity open(String url, int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KwaiWebViewActivity.class);
        intent.putExtra(KwaiWebViewActivity.EXTRA_TITLE, "Protocol");
        intent.putExtra(KwaiWebViewActivity.EXTRA_URL, url);
        intent.putExtra(KwaiWebViewActivity.EXTRA_REQUEST_CODE, requestCode);
        return Robolectric.buildActivity(KwaiWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void pageRunsTheBridgeThroughGlobalConfig() throws Exception {
        Host.start();
        KwaiWebViewActivity page = open(PAGE, 0);
        WebView web = (WebView) ResourceManager.findViewByName(page, "webview");
        TextView title = (TextView) ResourceManager.findViewByName(page, "title_tv");
        TextView right = (TextView) ResourceManager.findViewByName(page, "right_tv");
        View redDot = ResourceManager.findViewByName(page, "red_dot_iv");
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("Protocol", title.getText().toString());

        // The finished callback is called directly here, which runs the page-load script.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        // The script result arrives as a JSON string whose content is itself JSON, hence the
        // doubled escaping; it sets the button text to Help.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"text\\\":\\\"Help\\\",\\\"clickName\\\":\\\"help\\\"}\"");
        assertEquals("Help", right.getText().toString());
        // true means the bridge handled the URL itself instead of letting the WebView load it.
        assertTrue(Host.navigate(web, "jsbridge://navigation/reddot?visible=true"));
        assertEquals(View.VISIBLE, redDot.getVisibility());
        // A plain page under the same domain is left to the WebView, so navigate returns false.
        assertFalse(Host.navigate(web, PAGE + "/next"));

        page.onBackPressed();
        assertEquals("javascript:goBackFlag()", shadowOf(web).getLastEvaluatedJavascript());
        // A null answer to goBackFlag means the page has nothing to go back to, so the activity
        // finishes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(page.isFinishing());

        // The login request code is what makes reaching the redirect end the page with a result.
        KwaiWebViewActivity login = open(WebUrlBuilder.buildAuthUrl("app", "code", "1", "user_info", page), KwaiWebViewActivity.REQUEST_CODE_LOGIN);
        String redirect = WebUrlBuilder.getLoginRedirectUrl(login) + "?code=abc";
        assertTrue(Host.navigate((WebView) ResourceManager.findViewByName(login, "webview"), redirect));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The whole redirect URL, code included, is returned as the result extra.
        assertEquals(redirect, shadowOf(login).getResultIntent().getStringExtra("result"));

        KwaiWebViewActivity empty = open("", 0);
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        // The pay page sends the player to a pay app that is not on the device: the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        KwaiWebViewActivity pay = open(PAGE, KwaiWebViewActivity.REQUEST_CODE_WX_PAY);
        assertTrue(Host.navigate((WebView) ResourceManager.findViewByName(pay, "webview"), "weixin://wap/pay?prepayid=1"));
        assertFalse(pay.isFinishing());
    }
}
