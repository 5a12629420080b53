/*
 * Initializes AGConnect at most once per process, and only after a stored privacy-consent flag is
 * true. maybeInitIfPrivacyAgreed switches to the application context, reads the flag, then calls
 * initInternal, which uses double-checked locking on a volatile flag. The SDK is reached through
 * reflection, so when it is absent or fails, the method returns false instead of crashing.
 */
package com.briritor.push;

import android.content.Context;
import android.util.Log;

/**
 * AGConnect 初始化，仅在隐私已同意后执行。
 */
public final class BriritorAgConnectInit {

    private static final String TAG = "BriritorAgcInit";
    /**
     * BriritorApplication.agreeToPush writes the flag under this file and key, and this class
     * reads it.
     */
    static final String PREF_NAME = "privacy_config";
    static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    /**
     * Volatile so the unlocked fast path sees a success recorded inside the lock.
     */
    private static volatile boolean initialized;

    private BriritorAgConnectInit() {}

    public static boolean maybeInitIfPrivacyAgreed(Context ctx, String source) {
        Context app = normalizeContext(ctx);
        if (app == null) {
            Log.w(TAG, "skip init: context unavailable, source=" + source);
            return false;
        }
        if (!isPrivacyAgreed(app)) {
            Log.i(TAG, "skip init: privacy not agreed, source=" + source);
            return false;
        }
        return initInternal(app, source);
    }

    /**
     * Prefers the application context and falls back to the given one when it is null.
     */
    static Context normalizeContext(Context ctx) {
        if (ctx == null) return null;
        Context app = ctx.getApplicationContext();
        return app != null ? app : ctx;
    }

    /**
     * A missing key or a read failure counts as not agreed.
     */
    static boolean isPrivacyAgreed(Context app) {
        try {
            return app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_PRIVACY_AGREED, false);
        } catch (Exception e) {
            Log.w(TAG, "read privacy flag failed: " + e.getMessage());
            return false;
        }
    }

    private static boolean initInternal(Context app, String source) {
        if (initialized) {
            Log.i(TAG, "already initialized, source=" + source);
            return true;
        }
        synchronized (BriritorAgConnectInit.class) {
            // Rechecked under the lock so concurrent callers don't both run initialize.
            if (initialized) {
                Log.i(TAG, "already initialized in synchronized block, source=" + source);
                return true;
            }
            try {
                Class<?> instanceClass = Class.forName("com.huawei.agconnect.AGConnectInstance");
                try {
                    // An existing instance is accepted without calling initialize; if getInstance
                    // throws, the code falls through to initialize.
                    Object current = instanceClass.getMethod("getInstance").invoke(null);
                    if (current != null) {
                        initialized = true;
                        Log.i(TAG, "AGConnectInstance already ready, source=" + source);
                        return true;
                    }
                } catch (Throwable ignore) {
                    // ignore and fallback to initialize
                }
                instanceClass.getMethod("initialize", Context.class).invoke(null, app);
                initialized = true;
                Log.i(TAG, "AGConnectInstance.initialize success, source=" + source);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "AGConnectInstance.initialize failed, source=" + source + ", err=" + t.getMessage());
                return false;
            }
        }
    }
}
