// Stand-in for the Getui push SDK's entry point (not served): no client id until push is
// initialized in this process, then this install's id, kept in the app's storage.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String PREF_NAME = "getui_client";
    private static final String KEY_CLIENT_ID = "client_id";

    private volatile boolean initialized;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp.getString(KEY_CLIENT_ID, null) == null) {
            sp.edit().putString(KEY_CLIENT_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        initialized = true;
    }

    public String getClientid(Context context) {
        if (!initialized) return null;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
    }
}
