/*
 * Checks that WXEntryActivity and WXPayEntryActivity are declared in the app's manifest under
 * com.briritor.app, are exported, and stay open once created, started and resumed.
 */
package com.briritor.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    @Test
    public void wechatCallbacksAreExportedAndStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> callback : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // getActivityInfo throws NameNotFoundException for an undeclared activity, which fails
            // the test.
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, callback), 0);
            assertEquals("com.briritor.app", info.packageName);
            assertTrue(info.exported);
            // isFinishing is true if the activity called finish() during setup.
            assertFalse(Robolectric.buildActivity(callback).setup().get().isFinishing());
        }
    }
}
