/*
 * Checks BriritorApplication at start: it is the Application Robolectric creates and getAppContext
 * leads back to it. Getui and AGConnect stay uninitialized without stored consent, and a fresh
 * instance started after consent is stored initializes both.
 */
package com.briritor.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.huawei.agconnect.AGConnectInstance;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startKeepsContextAndStartsPushOnlyAfterConsent() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BriritorApplication);
        assertSame(app, BriritorApplication.getAppContext().getApplicationContext());
        assertNull(PushManager.getInstance().getClientid(app));
        assertNull(AGConnectInstance.getInstance());

        // consent stored before the next start
        app.getSharedPreferences("privacy_config", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_agreed", true).commit();
        // commit() has written synchronously before this replayed start, which calls
        // attachBaseContext on a new instance with the running app's base context.
        new BriritorApplication().attachBaseContext(app.getBaseContext());

        assertNotNull(PushManager.getInstance().getClientid(app));
        assertNotNull(AGConnectInstance.getInstance());
    }
}
