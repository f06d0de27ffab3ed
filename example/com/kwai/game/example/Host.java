/*
 * Plays the device and the host app for the examples under Robolectric. start must run first: it
 * fills server and gameController, which the other methods read. await and settle run the main
 * looper against real time while background threads answer; view, partnerAppAgrees and browse
 * build on await to wait for what the SDK shows or starts. launchNext, closeIfFinished and
 * answerPermissions keep the launched activity and the game's activity in the states Android would
 * leave them in, and installApp registers other apps with the package manager.
 */
package com.kwai.game.example;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.common.util.ResourceManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's and the host app's part under Robolectric, for the example and the tests: the app's
 * start as Android does it, a Wi-Fi network, the game's activity, the main looper, the activities that
 * the SDK starts, other apps; and the user's and a page's part on the SDK's screens.
 */
public final class Host {
    /**
     * Set by start and read by partnerAppAgrees, smsLogin and the examples; it is null until start
     * runs.
     */
    public static StandInServer server;
    /** The game's activity, to send the app to the background and back as the user would. */
    public static ActivityController<Activity> gameController;
    /**
     * The last activity that launchNext built, which closeIfFinished tears down once it finishes;
     * only one is tracked, so a later launch replaces the earlier one here.
     */
    private static ActivityController<? extends Activity> launched;

    private Host() {
    }

    /**
     * Starts the app: the stand-in server, the content providers that the manifest declares (Android
     * creates them before any activity; Robolectric leaves that to its caller), the services that it
     * declares (Robolectric binds the app to a binder that it is handed beforehand, so they are created
     * here), the developer config pointed at the stand-in, and the game's activity as Unity's current
     * activity.
     */
    public static Activity start() throws Exception {
        // The server starts first, so its url is known when the developer config is pointed at it
        // further down.
        server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made the active one, so connectivity checks in the app see
        // a connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Each provider that the manifest declares is created and attached under its own
        // authority, before any activity exists.
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo service : services) {
            Intent bind = new Intent().setClassName(app, service.name);
            // The service is created and its onBind binder is registered for its component, so a
            // later bindService for that component is answered with this binder.
            Service created = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind)
                    .create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), created.onBind(bind));
        }
        // Set before the game's activity is set up below, so the config already names this server
        // during that setup.
        GlobalData.getProperties().setProperty("allin_server_host", server.url());
        // setup runs create, start, postCreate, resume and visible, so the activity returned is
        // already resumed.
        gameController = Robolectric.buildActivity(Activity.class).setup();
        Activity game = gameController.get();
        // currentActivity is the activity that the plugin side reads as Unity's, so every plugin
        // call in the examples works against this game.
        UnityPlayer.currentActivity = game;
        return game;
    }

    /**
     * Runs the main looper, its clock moving with real time, and waits for background work until the
     * condition holds (10 s at most).
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // last marks how far the looper clock has been moved; each pass advances it by the real
        // time since, for example a 10 ms sleep plus the time the condition took.
        long last = System.currentTimeMillis();
        long end = last + 10000;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // idleFor runs every main-looper task that comes due in that span, so posted delays
            // elapse at the same pace as real time and the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            // The condition is checked after the looper ran, so a result posted to the main thread
            // counts in the same pass.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        // After 10 s it returns false instead of throwing; callers that ignore the result go on
        // with whatever state was reached.
        return false;
    }

    /** Runs the main looper and background work for a while, for calls that answer nothing. */
    public static void settle(long millis) throws Exception {
        // The clock is the only condition, so this returns after millis, or after 10 s when millis
        // is longer.
        final long end = System.currentTimeMillis() + millis;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** Launches the next activity that was started, as Android would, or returns null. */
    public static Activity launchNext() {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // launched at most once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An implicit intent without a component is taken off and dropped, and null is returned as
        // if nothing had been started.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
            launched = next;
            // An activity that already finished during setup is torn down at once.
            closeIfFinished();
            return next.get();
        } catch (ClassNotFoundException e) {
            // A started class that is not on the class path ends the run here rather than being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    /** Android destroys the launched activity once it finished and resumes the game's beneath it. */
    private static void closeIfFinished() {
        // The isDestroyed check keeps the same activity from being destroyed twice.
        if (launched != null && launched.get().isFinishing() && !launched.get().isDestroyed()) {
            launched.pause().stop().destroy();
            // Pausing and resuming the game's activity stands for it coming back to the front.
            gameController.pause().resume();
        }
    }

    /** An app is installed on the device: a launcher activity that also opens the scheme's links. */
    public static void installApp(String pkg, String scheme) {
        // The activity is registered as the package plus .MainActivity, for example
        // com.example.partner.MainActivity.
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter makes the package startable by name; the VIEW filter with the
        // DEFAULT category makes links in the scheme resolve to the same activity.
        packages.addIntentFilterForActivity(main, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        packages.addIntentFilterForActivity(main, links);
    }

    /** The partner app is installed on the device and takes its authorization links. */
    public static void installPartnerApp() {
        installApp("com.smile.gifmaker", "kwai");
    }

    /**
     * The view of the activity's window with that id name, once shown (null when it is not shown within
     * 10 s); the activities that the SDK starts meanwhile are launched.
     */
    public static View view(final Activity activity, final String name) throws Exception {
        // A one-slot array, since the anonymous Callable can only write into a final local.
        final View[] view = new View[1];
        boolean shown = await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll launches a pending activity first, so SDK flows that start an activity
                // on their way to this view keep going.
                launchNext();
                view[0] = ResourceManager.findViewByName(activity, name);
                // A view that exists but is not shown keeps the wait going.
                return view[0] != null && view[0].isShown();
            }
        });
        return shown ? view[0] : null;
    }

    /** The user types the phone number into the SDK's panel and taps Next; returns the code field, once shown. */
    public static EditText enterPhone(Activity activity, String phone) throws Exception {
        ((EditText) view(activity, "phone_num_input_edt")).setText(phone);
        // Each view call waits, so the field is shown before it is filled and the button is shown
        // before it is clicked.
        view(activity, "phone_num_next_btn").performClick();
        return (EditText) view(activity, "number_input_edt");
    }

    /**
     * The SMS route of the SDK's panels: the number, Next, the code that the stand-in sent by SMS, then
     * the browser's part of the authorization page. Returns the URL that the page redirects to.
     */
    public static String smsLogin(Activity activity, String phone) throws Exception {
        // The code comes from server for this phone, so the SMS step always gets the code that was
        // sent.
        enterPhone(activity, phone).setText(server.smsCode(phone));
        return browse(activity);
    }

    /** The page navigates to the URL: the WebView asks its client first. True when the client takes it. */
    public static boolean navigate(WebView web, final String url) throws Exception {
        // The client is called directly with a main-frame GET that has a gesture, as a tapped link
        // would make, because the WebView itself loads nothing.
        boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        // The short settle lets the main-looper work that the client posted run before the result
        // is returned.
        settle(20);
        return taken;
    }

    /**
     * The partner app takes the authorization request that the SDK sent it, the user of this phone
     * agrees, and the app hands its one-time code to the host's handler activity under the
     * request's command. False when no request was sent.
     */
    public static boolean partnerAppAgrees(String phone) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Waits until the next started activity carries a link in the partner app's scheme; peek
        // leaves it queued until it is taken below.
        if (!await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && next.getData() != null && "kwai".equals(next.getData().getScheme());
            }
        })) {
            return false;
        }
        // Taking the request off the queue keeps launchNext from trying to launch the partner
        // app's link.
        Intent request = shadowOf(app).getNextStartedActivity();
        String host = request.getStringExtra("kwai_package_name");
        // The answer goes to the handler activity under the package that the request named; its
        // command and state are copied back from the request.
        Intent answer = new Intent().setClassName(host, host + ".kwai.KwaiHandlerActivity");
        answer.putExtra("kwai_command", request.getStringExtra("kwai_command"));
        answer.putExtra("kwai_state", request.getStringExtra("kwai_state"));
        answer.putExtra("kwai_response_error_code", 1);
        // The one-time code is the one server issues for this phone.
        answer.putExtra("kwai_response_code", server.authCode(phone));
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts it.
        app.startActivity(answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * The user answers the activity's last permission request (the system dialogs are taken off the
     * started activities), and the host activity's onRequestPermissionsResult hands the answer to the
     * SDK; an SDK activity gets it itself. Returns the request answered.
     */
    public static ShadowActivity.PermissionsRequest answerPermissions(Activity activity, boolean granted) {
        Application app = activity.getApplication();
        Intent dialog;
        // Robolectric records the system permission dialogs as started activities; they are taken
        // off so launchNext never tries to launch them.
        while ((dialog = shadowOf(app).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(app).getNextStartedActivity();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the denied case
        // has to be filled.
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            // The grant or denial is also recorded on the application, so later permission checks
            // agree with this answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // A plain Activity does not pass the result on, so the host's forwarding through
        // ActivityLifeCycleManager is done here; an SDK activity handles the result itself and may
        // finish, hence closeIfFinished.
        if (activity == gameController.get()) {
            ActivityLifeCycleManager.getInstance().onRequestPermissionsResult(activity, request.requestCode,
                    request.requestedPermissions, results);
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            closeIfFinished();
        }
        return request;
    }

    /**
     * The browser's part of the web page that the SDK shows last (a WebView loads nothing under
     * Robolectric): once shown, its URL is fetched with its cookies, and the URL that the stand-in
     * redirects to is handed to the page's WebViewClient. Returns that URL, or null without a redirect.
     */
    public static String browse(final Activity activity) throws Exception {
        final WebView[] page = new WebView[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The last WebView in the window's tree is taken as the SDK's latest page.
                page[0] = lastWebView(activity.getWindow().getDecorView());
                return page[0] != null && page[0].isShown();
            }
        });
        // The last URL the SDK told the WebView to load is what the browser would fetch.
        String url = shadowOf(page[0]).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of a 3xx answer can be read here.
        connection.setInstanceFollowRedirects(false);
        // Cookies that were set in CookieManager for that URL go with the request, as a browser
        // would send them.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Any 3xx status counts, for example 302 / 100 == 3; a 200 answer gives null and nothing
        // is handed on.
        String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
        connection.disconnect();
        if (location != null) {
            // The redirect target is offered to the page's client as a navigation would be.
            shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], location);
        }
        return location;
    }

    /**
     * Depth-first: each later match replaces the earlier one, so the WebView that comes last in
     * child order wins; the result is null when the tree holds none.
     */
    private static WebView lastWebView(View view) {
        WebView found = view instanceof WebView ? (WebView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView child = lastWebView(((ViewGroup) view).getChildAt(i));
                found = child != null ? child : found;
            }
        }
        return found;
    }
}
