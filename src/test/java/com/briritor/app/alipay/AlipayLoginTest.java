/*
 * Drives DHQAlipayAuthModule.login from a launcher page. A call that goes through starts the
 * Alipay SDK's H5OpenAuthActivity carrying the module's auth URL. The other calls check the error
 * answers for a call made without a clock advance, for one from an unfocused activity and for one
 * from a non-activity context.
 */
package com.briritor.app.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.briritor.example.RunApp;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AlipayLoginTest {

    /** The launcher activity, resumed and owning the top app task; focused when asked. */
    private static Activity launcher(boolean focused) {
        ActivityController<PandoraEntry> controller = Robolectric.buildActivity(PandoraEntry.class).setup();
        if (focused) controller.windowFocusChanged(true);
        return RunApp.ownTopTask(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> login(Context page, JSONObject options, Duration wait) {
        DHQAlipayAuthModule module = new DHQAlipayAuthModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        // A one-slot array lets the lambda store the answer; it stays null if the callback never
        // fires.
        Object[] result = new Object[1];
        module.login(options, data -> result[0] = data);
        // Runs main-looper work due within wait, so answers posted with a delay of up to that long
        // arrive; Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        return (Map<String, Object>) result[0];
    }

    /** The auth URL that the SDK's H5 authorization was started with. */
    private static Uri startedAuthUrl(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.alipay.sdk.app.H5OpenAuthActivity", started.getComponent().getClassName());
        // The auth URL is nested twice: the intent's url extra has a scheme query parameter,
        // itself a URI whose mqpScheme must be manxiauth and whose url parameter is returned.
        Uri landing = Uri.parse(Uri.parse(started.getStringExtra("url")).getQueryParameter("scheme"));
        assertEquals("manxiauth", landing.getQueryParameter("mqpScheme"));
        return Uri.parse(landing.getQueryParameter("url"));
    }

    @Test
    public void loginStartsAlipayAuthWithTheModuleUrl() throws Exception {
        Activity activity = launcher(true);
        // The 10 s advance lets the call through; the first call in loginErrorPaths, made without
        // it, gets code 5000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        login(activity, new JSONObject("{\"scope\":\"auth_base\"}"), Duration.ZERO);
        Uri auth = startedAuthUrl(activity);
        assertEquals("authweb.alipay.com", auth.getHost());
        assertEquals("YOUR_ALIPAY_APP_ID", auth.getQueryParameter("app_id"));
        assertEquals("auth_base", auth.getQueryParameter("scope"));
        assertEquals("init", auth.getQueryParameter("state"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // With null options the scope becomes auth_user instead of the auth_base passed above.
        login(activity, null, Duration.ZERO);
        assertEquals("auth_user", startedAuthUrl(activity).getQueryParameter("scope"));
    }

    @Test
    public void loginErrorPaths() {
        Map<String, Object> guarded = login(launcher(true), null, Duration.ofSeconds(1));
        assertEquals(5000, guarded.get("code"));
        assertNotNull(guarded.get("msg"));
        assertNotNull(guarded.get("error"));
        // The guarded answer still carries both auth-code keys, as empty strings.
        assertEquals("", guarded.get("authCode"));
        assertEquals("", guarded.get("auth_code"));

        Map<String, Object> background = login(launcher(false), null, Duration.ofSeconds(5));
        assertEquals("activity not foreground", background.get("error"));
        // The detail lists three checks; only focus fails here, since the launcher owns the top
        // task and the app is in the foreground.
        assertEquals("focus=false, appFg=true, topOwned=true", background.get("detail"));

        // A plain Application context is answered at once with a one-entry map, without code or
        // msg.
        assertEquals(Collections.singletonMap("error", "activity is null"),
                login(RuntimeEnvironment.getApplication(), null, Duration.ZERO));
    }
}
