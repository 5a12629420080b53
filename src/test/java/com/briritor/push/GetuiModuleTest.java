/*
 * Checks GetuiModule's page calls. getClientId succeeds with an empty id before consent,
 * agreeToPush stores privacy_agreed in privacy_config, and after that an id is given. A module
 * with no page answers success false with an errMsg.
 */
package com.briritor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetuiModuleTest {

    /**
     * Runs a module method with a callback that keeps the data cast to fastjson's JSONObject;
     * gives null if the callback never fires, and a ClassCastException if it passes another type.
     */
    private static JSONObject call(java.util.function.Consumer<io.dcloud.feature.uniapp.bridge.UniJSCallback> method) {
        JSONObject[] result = new JSONObject[1];
        method.accept(data -> result[0] = (JSONObject) data);
        return result[0];
    }

    @Test
    public void consentStartsPushAndGivesClientId() {
        Context app = RuntimeEnvironment.getApplication();
        GetuiModule module = new GetuiModule();
        module.mUniSDKInstance = new UniSDKInstance(app);

        // Before consent the call still succeeds; only the id is empty.
        JSONObject before = call(module::getClientId);
        assertEquals(true, before.get("success"));
        assertEquals("", before.get("clientId"));

        JSONObject agreed = call(module::agreeToPush);
        assertEquals(true, agreed.get("success"));
        assertNotNull(agreed.get("message"));
        assertTrue(app.getSharedPreferences("privacy_config", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false));

        JSONObject after = call(module::getClientId);
        assertEquals(true, after.get("success"));
        assertFalse(after.getString("clientId").isEmpty());
    }

    @Test
    public void clientIdWithoutPageAnswersError() {
        // No mUniSDKInstance is set, so the module has no page to use.
        JSONObject result = call(new GetuiModule()::getClientId);
        assertEquals(false, result.get("success"));
        assertNotNull(result.get("errMsg"));
    }
}
