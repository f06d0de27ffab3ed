/*
 * Checks real-name certification tied to login. The partner app is installed so that an APP login
 * can be approved through Host.partnerAppAgrees. One Heard object is both the login listener and
 * the certification listener, so failure strings, tokens and certification results all arrive
 * through heard.next() in the order they happen. The steps depend on each other: the successful
 * form submission is what makes the later startUserCertification answer from the cache, and its
 * GameToken supplies the ids for the direct CertificationManager call at the end.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kwai.game.example.Host;
import com.kwai.opensdk.certification.CertificationFrameView;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCertificationTest {

    @Test
    public void accountsCertifyAtLogin() throws Exception {
        Activity game = Host.start();
        Host.installPartnerApp();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        final Heard heard = new Heard();
        api.registerLoginListener(heard);
        api.startUserCertification(game, heard);
        // Before any login the request is answered at once with an error string, and no form is
        // shown.
        assertEquals("-100 Please log in before real-name certification", heard.next());

        // Certification is on for accounts: the login waits on the form; closing it fails the login.
        api.login(game, KwaiLoginType.APP);
        assertTrue(Host.partnerAppAgrees("13800000001"));
        // The form is taken as the parent of the name field so that the close button is looked up
        // inside this form only.
        View form = (View) Host.view(game, "real_name_edt").getParent();
        ResourceManager.findViewByName(game, form, "close_btn").performClick();
        assertEquals("-100300101 login fail,need certification", heard.next());

        // An empty name is refused by the form, which stays; a well-formed one lets the login end.
        api.login(game, KwaiLoginType.APP);
        assertTrue(Host.partnerAppAgrees("13800000001"));
        form = (View) Host.view(game, "real_name_edt").getParent();
        ((TextView) Host.view(game, "id_number_edt")).setText("110101199001011234");
        Host.view(game, "submit_btn").performClick();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Please enter your real name and ID number".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // An empty queue proves that the refused submission sent nothing to the login listener,
        // neither success nor failure.
        assertTrue(heard.heard.isEmpty());
        ((TextView) Host.view(game, "real_name_edt")).setText("Zhang San");
        Host.view(game, "submit_btn").performClick();
        GameToken account = (GameToken) heard.next();
        // The check runs on the form captured before submitting, so it shows that this exact form
        // was taken off screen.
        assertFalse(form.isShown());

        // Already certified: the server's answer, kept in the cache, says so and no form is shown.
        api.startUserCertification(game, heard);
        assertEquals("success", heard.next());
        // The cache lookup takes the context, the account's game id and a fixed type string, and
        // it must report this account as adult.
        assertTrue(CertificationCache.isCachedAdult(KwaiAPIFactory.getContext(), account.getGameId(), "kwai"));

        // The form's activity is destroyed without the form being closed: the registry lets the activity go.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        CertificationManager.startCertification(other.get(), heard, KwaiAPIFactory.getAppId(), account.getGameId(),
                account.getGameToken(), false);
        Host.view(other.get(), "real_name_edt");
        // Running the lifecycle through destroy without clicking close must remove the activity
        // from CertificationFrameView's lookup, so findFor returns null.
        other.pause().stop().destroy();
        assertNull(CertificationFrameView.findFor(other.get()));
    }
}
