package com.briritor.push;

import android.content.Context;

import io.dcloud.application.DCloudApplication;

/**
 * DCloud/UniApp 入口 Application：
 * <p>在 attachBaseContext 中应用隐私相关的推送开关，
 * 并在隐私已同意时初始化 AGConnect。</p>
 */
public class BriritorApplication extends DCloudApplication {

    private static volatile Context appContext;
    private static volatile BriritorApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        instance = this;
        // Stored before the gates run so that getAppContext works from them. The application
        // context is preferred, with base used when it is null.
        appContext = base != null ? base.getApplicationContext() != null ? base.getApplicationContext() : base : null;
        // Runs before super.attachBaseContext, so the push gate and AGConnect setup happen before
        // the DCloud runtime starts.
        BriritorPushGates.applyPrivacyAwareGate(base);
        BriritorAgConnectInit.maybeInitIfPrivacyAgreed(base, "attachBaseContext");
        super.attachBaseContext(base);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The running application, or null before it is created.
     */
    public static BriritorApplication getInstance() {
        return instance;
    }

    /**
     * Stores the user's privacy consent, then starts push and AGConnect, which both read it.
     */
    public void agreeToPush() {
        getSharedPreferences(BriritorAgConnectInit.PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(BriritorAgConnectInit.KEY_PRIVACY_AGREED, true).apply();
        BriritorPushGates.applyPrivacyAwareGate(this);
        BriritorAgConnectInit.maybeInitIfPrivacyAgreed(this, "agreeToPush");
    }
}
