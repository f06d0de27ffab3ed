/*
 * Walks the panel that AllInAgent.login opens through each phone route, expecting every finished
 * login to answer Unity on OnLoginCallback. All steps share one started game activity and one
 * Host.server. Each login ends with a logout, so the next route starts logged out. The SMS route
 * covers code reuse inside the resend window, a wrong code and an overlong one. Then one account
 * is picked among several on one phone, and then carrier one-tap is gated by the phone permission.
 * Last, two login helpers are released mid-work.
 */
package com.kwai.game.allinplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.BasePhoneLoginManager;
import com.kwai.opensdk.phonelogin.pwfree.PermissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentPhoneLoginTest {

    @Test
    public void phoneRoutesOfTheLoginPanelAnswerOnLoginCallback() throws Exception {
        final Activity game = Unity.start();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // SMS code. Within the 60 s after a send, Next opens the code screen again without a new code.
        String phone = "13800000001";
        // Each phone used below is given a real-name verification on Host.server before the login
        // that uses it.
        Host.server.verifyRealName(phone, "Li Lei", "110101199001011234");
        Unity.call(AllInAgent.class, "login");
        Host.enterPhone(game, phone);
        // The first Next sends a code; Host.server exposes it so the test can type it later.
        String code = Host.server.smsCode(phone);
        Host.view(game, "back_btn").performClick();
        // Back and Next again with the same phone, still inside the resend window. The server's
        // code must be unchanged and resend must stay disabled.
        EditText codeField = Host.enterPhone(game, phone);
        assertEquals(code, Host.server.smsCode(phone));
        assertFalse(ResourceManager.findViewByName(game, "resend_tv").isEnabled());
        // A wrong code is refused on the code screen; the right one, pasted with a digit too many, is cut to six.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The code is wrong, please try again".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // The refused code is wiped from the field, and nothing has been sent to Unity.
        assertEquals("", codeField.getText().toString());
        assertTrue(Unity.takeMessages().isEmpty());
        // Seven characters: the six-digit code plus one extra digit, which the field must cut back
        // so the login still succeeds.
        codeField.setText(code + "9");
        Host.browse(game);
        JSONObject sms = Unity.reply("OnLoginCallback");
        assertEquals(0, sms.getInt("code"));
        // A newly made account's name starts with "User".
        assertTrue(AllInAgentLoginTest.userName(sms).startsWith("User"));
        Unity.call(AllInAgent.class, "logout");
        // The logout reply is taken here so the next reply call reads the next login's answer.
        Unity.reply("OnLogoutCallback");

        // Several accounts on one phone: the user picks one.
        String shared = "13800000002";
        // addAccount gives the phone a further account and returns the text that follows "User" in
        // its name. The user list below must then hold two entries.
        String second = Host.server.addAccount(shared);
        Host.server.verifyRealName(shared, "Han Meimei", "110101199202021234");
        Unity.call(AllInAgent.class, "login");
        Host.enterPhone(game, shared).setText(Host.server.smsCode(shared));
        ViewGroup users = (ViewGroup) Host.view(game, "user_icons");
        assertEquals(2, users.getChildCount());
        // Only the entry whose name matches the added account is clicked; the other is left alone.
        for (int i = 0; i < users.getChildCount(); i++) {
            View user = users.getChildAt(i);
            if (("User" + second).equals(((TextView) ResourceManager.findViewByName(game, user, "user_name")).getText().toString())) {
                user.performClick();
            }
        }
        Host.browse(game);
        JSONObject picked = Unity.reply("OnLoginCallback");
        assertEquals("User" + second, AllInAgentLoginTest.userName(picked));
        // The picked account differs from the one the SMS route logged into.
        assertNotEquals(sms.getString("userId"), picked.getString("userId"));
        Unity.call(AllInAgent.class, "logout");
        Unity.reply("OnLogoutCallback");

        // Carrier one-tap, on a SIM of a carrier that the options enable; the phone permission is asked first.
        String line = "13800000003";
        Host.server.verifyRealName(line, "Wang Wu", "110101198803031234");
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM operator and a line number are set on the telephony shadow, giving one-tap a
        // carrier and the number masked below.
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number(line);
        // The phone-state permission starts denied, so the SDK has to ask for it through
        // PermissionActivity.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Login waits until ConfigSyncTask reports a communication operator, so the panel opens
        // with the synced options in place.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigSyncTask.getCommunicationOperator() != null;
            }
        }));
        // Denied, the panel stays on the number input.
        Unity.call(AllInAgent.class, "login");
        // The launched PermissionActivity is answered with a denial.
        Host.answerPermissions(permissionActivity(), false);
        Host.view(game, "phone_num_input_edt");
        assertFalse(ResourceManager.findViewByName(game, "phone_quick_login_btn").isShown());
        // Closing the panel still answers OnLoginCallback; that reply is taken and discarded.
        Host.view(game, "close_btn").performClick();
        Unity.reply("OnLoginCallback");
        Unity.call(AllInAgent.class, "login");
        // Second attempt with the permission granted; the one-tap button is now there to click.
        Host.answerPermissions(permissionActivity(), true);
        Host.view(game, "phone_quick_login_btn").performClick();
        // The masked number keeps the first three and last four digits of 13800000003 and stars
        // the four between.
        assertEquals("138****0003", ((TextView) ResourceManager.findViewByName(game, "phone_num")).getText().toString());
        Host.browse(game);
        JSONObject oneTap = Unity.reply("OnLoginCallback");
        assertEquals(0, oneTap.getInt("code"));
        assertTrue(AllInAgentLoginTest.userName(oneTap).startsWith("User"));

        // A login helper released with its spinner up, or with work still queued, leaves neither.
        final boolean[] ran = new boolean[1];
        // The instance initializer attaches the game activity and raises the loading spinner as
        // soon as the helper is built.
        BasePhoneLoginManager helper = new BasePhoneLoginManager() {
            {
                setActivity(game);
                showLoading();
            }
        };
        // The main looper runs for 20 ms, so the spinner dialog is actually showing before the
        // release.
        Host.settle(20);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Releasing this helper must take its spinner down.
        helper.release();
        // A second helper queues work on the main thread and releases before the looper has run
        // it. The release must drop that work.
        new BasePhoneLoginManager() {
            {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ran[0] = true;
                    }
                });
                release();
            }
        };
        Host.settle(20);
        assertFalse(spinner.isShowing());
        // The queued Runnable never ran, so the flag stays false.
        assertFalse(ran[0]);
    }

    /** The activity that the SDK starts to ask for the phone permission, launched as Android would. */
    private static Activity permissionActivity() throws Exception {
        // Array holder again, to carry the launched activity out of the Callable.
        final Activity[] asker = new Activity[1];
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll launches the activity started next and keeps polling until that one is
                // a PermissionActivity.
                asker[0] = Host.launchNext();
                return asker[0] instanceof PermissionActivity;
            }
        }));
        return asker[0];
    }
}
