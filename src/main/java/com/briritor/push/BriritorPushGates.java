package com.briritor.push;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;

/**
 * 个推推送开关，仅在隐私已同意后启动推送。
 */
final class BriritorPushGates {

    private static final String TAG = "BriritorPushGates";

    private BriritorPushGates() {}

    /**
     * Starts Getui push when privacy was agreed. Without consent push stays off, and without a
     * context nothing happens.
     */
    static void applyPrivacyAwareGate(Context ctx) {
        Context app = BriritorAgConnectInit.normalizeContext(ctx);
        // normalizeContext gave nothing to read consent from, so push stays off.
        if (app == null) {
            Log.w(TAG, "skip push: context unavailable");
            return;
        }
        if (!BriritorAgConnectInit.isPrivacyAgreed(app)) {
            Log.i(TAG, "push off: privacy not agreed");
            return;
        }
        // Reached only with stored consent. AppStartTest expects a client id only after this.
        PushManager.getInstance().initialize(app);
        Log.i(TAG, "push on");
    }
}
