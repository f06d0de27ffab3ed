package com.kwai.opensdk;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kwai.game.example.Host;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCertificationTest {

    private final List<Object> results = new ArrayList<>();

    private final CertificationCallback callback = new CertificationCallback() {
        @Override
        public void onCertificationSuccess() {
            results.add("success");
        }

        @Override
        public void onCertificationFailure(int code, String message) {
            results.add(code + " " + message);
        }
    };

    @Test
    public void accountsCertifyAtLogin() throws Exception {
        Activity game = Host.start();
        Host.installPartnerApp();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(new ILoginListener() {
            @Override
            public void onSuccess(GameToken gameToken) {
                results.add(gameToken);
            }

            @Override
            public void onSwitchAccount(GameToken gameToken) {
                results.add(gameToken);
            }

            @Override
            public void onFail(int code, String msg) {
                results.add(code + " " + msg);
            }
        });
        api.startUserCertification(game, callback);
        assertEquals("-100 Please log in before real-name certification", next());

        // Certification is on for accounts: the login waits on the form; closing it fails the login.
        api.login(game, KwaiLoginType.APP);
        assertTrue(Host.partnerAppAgrees("13800000001"));
        View form = (View) view(game, "real_name_edt").getParent();
        form.findViewById(ResourceManager.findIdByName(game, "close_btn")).performClick();
        assertEquals("-100300101 login fail,need certification", next());

        // An empty name is refused by the form, which stays; a well-formed one lets the login end.
        api.login(game, KwaiLoginType.APP);
        assertTrue(Host.partnerAppAgrees("13800000001"));
        form = (View) view(game, "real_name_edt").getParent();
        ((TextView) view(game, "id_number_edt")).setText("110101199001011234");
        view(game, "submit_btn").performClick();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Please enter your real name and ID number".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertTrue(results.isEmpty());
        ((TextView) view(game, "real_name_edt")).setText("Zhang San");
        view(game, "submit_btn").performClick();
        GameToken account = (GameToken) next();
        assertFalse(form.isShown());

        // Already certified: the server's answer, kept in the cache, says so and no form is shown.
        api.startUserCertification(game, callback);
        assertEquals("success", next());
        assertTrue(CertificationCache.isCachedAdult(KwaiAPIFactory.getContext(), account.getGameId(), "kwai"));
    }

    /** The next answer; the activities the SDK starts meanwhile are launched. */
    private Object next() throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return !results.isEmpty();
            }
        }));
        return results.remove(0);
    }

    /** A view of the SDK's screens, once it is shown. */
    private static View view(final Activity game, String name) throws Exception {
        final int id = ResourceManager.findIdByName(game, name);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                View view = game.getWindow().getDecorView().findViewById(id);
                return view != null && view.isShown();
            }
        });
        return game.getWindow().getDecorView().findViewById(id);
    }
}
