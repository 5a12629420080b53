/*
 * Starts an Alipay account authorization from a uni-app JS call and returns the resulting auth
 * code through the JS callback. login resolves the hosting Activity and the scope, then hands off
 * to executeWhenForeground. That method checks window focus, process importance and the top task's
 * package, reposting itself on the main looper until all three agree or the retry limit is hit.
 * Once the app is in the foreground it runs OpenAuthTask. The task's callback searches the result
 * bundle and message for an auth code with extractAuthCode, and dumpBundle renders bundles for
 * logs and errors.
 */
package com.briritor.app.alipay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.OpenAuthTask;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DHQAlipayAuthModule extends UniModule {
    private static final String TAG = "DHQAlipayAuthModule";
    /**
     * Inserted into the app_id parameter of the authorization URL and logged when login starts.
     */
    private static final String APP_ID = "YOUR_ALIPAY_APP_ID";
    // 支付宝 SDK 回调 scheme
    private static final String ALIPAY_CALLBACK_SCHEME = "manxiauth";
    /**
     * With 20 retries at 200 ms each, the foreground wait makes 21 checks and gives up roughly 4
     * seconds after the first one.
     */
    private static final int MAX_RETRY = 20;
    private static final long RETRY_DELAY_MS = 200;

    /**
     * Runs on the UI thread; every retry is posted to the main looper, so the Activity checks and
     * OpenAuthTask always run on that thread.
     */
    @UniJSMethod(uiThread = true)
    public void login(JSONObject options, UniJSCallback callback) {
        Map<String, Object> ret = new HashMap<>();
        try {
            Activity activity = null;
            // The module's context must be an Activity; a service or application context ends here
            // with "activity is null".
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                activity = (Activity) mUniSDKInstance.getContext();
            }
            if (activity == null) {
                ret.put("error", "activity is null");
                callback.invoke(ret);
                return;
            }
            // optString returns "" for a missing key, so an absent, null-valued or empty "scope"
            // option keeps "auth_user"; any other string replaces it.
            String scope = "auth_user";
            if (options != null) {
                String s = options.optString("scope", "");
                if (s != null && !s.isEmpty()) {
                    scope = s;
                }
            }

            Log.i(TAG, "login start, appId=" + APP_ID + ", scope=" + scope);
            // The first attempt uses retryCount 0; from here the result reaches the callback
            // asynchronously.
            executeWhenForeground(activity, scope, callback, 0);
        } catch (Throwable t) {
            Log.e(TAG, "login exception", t);
            ret.put("error", String.valueOf(t));
            callback.invoke(ret);
        }
    }

    private void executeWhenForeground(final Activity activity, final String scope, final UniJSCallback callback, final int retryCount) {
        // A finishing or destroyed activity fails at once and is never retried.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("error", "activity not available");
            callback.invoke(ret);
            return;
        }

        boolean hasFocus = activity.hasWindowFocus();
        boolean appForeground = isAppProcessForeground(activity);
        boolean topTaskOwned = isTopTaskOwnedByApp(activity);
        // All three signals must hold; for example, focus true with another package's activity on
        // top still counts as background and leads to a retry.
        boolean isForeground = hasFocus && appForeground && topTaskOwned;

        if (isForeground) {

            Map<String, String> params = new HashMap<>();
            // The app id and scope are concatenated into the URL as given and passed to the SDK
            // under the "url" key.
            String url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id="
                    + APP_ID
                    + "&scope="
                    + scope
                    + "&state=init";
            params.put("url", url);
            Log.i(TAG, "executeOpenAuthTask, scheme=" + ALIPAY_CALLBACK_SCHEME + ", url=" + url);

            OpenAuthTask task = new OpenAuthTask(activity);
            task.execute(
                    ALIPAY_CALLBACK_SCHEME,
                    OpenAuthTask.BizType.AccountAuth,
                    params,
                    new OpenAuthTask.Callback() {
                        @Override
                        public void onResult(int code, String msg, Bundle bundle) {
                            // Every result carries code and msg, with a null msg turned into "",
                            // whether or not an auth code is found.
                            Map<String, Object> resp = new HashMap<>();
                            resp.put("code", code);
                            resp.put("msg", msg == null ? "" : msg);

                            Log.i(TAG, "onResult code=" + code + " msg=" + msg + " bundle=" + dumpBundle(bundle));

                            // Sources are tried in order: the auth_code key, the result string,
                            // other string values, then msg. The first non-empty value wins.
                            String authCode = "";
                            if (bundle != null) {
                                // 1. 直接读 auth_code
                                String direct = bundle.getString("auth_code");
                                if (direct != null && !direct.isEmpty()) {
                                    authCode = direct;
                                    Log.i(TAG, "auth_code from direct key");
                                }
                                // 2. 读 result 字符串里解析
                                if (authCode.isEmpty()) {
                                    String rs = bundle.getString("result");
                                    authCode = extractAuthCode(rs);
                                    if (!authCode.isEmpty()) {
                                        Log.i(TAG, "auth_code from result key");
                                    }
                                }
                                // 3. 在 bundle 所有 String 值里找含 auth_code= 的
                                if (authCode.isEmpty()) {
                                    for (String k : bundle.keySet()) {
                                        // These two keys were already tried in steps 1 and 2.
                                        if ("auth_code".equals(k) || "result".equals(k)) continue;
                                        Object v = bundle.get(k);
                                        if (v instanceof String) {
                                            String sv = (String) v;
                                            if (sv == null || sv.isEmpty()) continue;
                                            String extracted = extractAuthCode(sv);
                                            if (!extracted.isEmpty()) {
                                                authCode = extracted;
                                                Log.i(TAG, "auth_code extracted from key: " + k);
                                                break;
                                            }
                                            // key 名暗示是 auth_code 时，整体值作为 auth_code
                                            if (k.toLowerCase().contains("auth") && !sv.contains(" ") && !sv.contains("=") && sv.length() > 10) {
                                                authCode = sv;
                                                Log.i(TAG, "auth_code guessed from key: " + k);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // 4. 从 msg 里解析
                            if (authCode.isEmpty()) {
                                authCode = extractAuthCode(msg);
                            }

                            Log.i(TAG, "final authCode=" + (authCode.isEmpty() ? "empty" : "got"));
                            // An empty code adds an error but still sends authCode and auth_code
                            // as "", next to code and msg.
                            if (authCode.isEmpty()) {
                                resp.put("error", "auth_code empty, code=" + code + ", bundle=" + dumpBundle(bundle));
                            }
                            // The same value goes under both key spellings.
                            resp.put("authCode", authCode);
                            resp.put("auth_code", authCode);

                            callback.invoke(resp);
                        }
                    },
                    true
            );
            // Keeps a launched task from falling through to the retry logic below.
            return;
        }

        // Stops after the 20th retry and reports which of the three foreground flags failed.
        if (retryCount >= MAX_RETRY) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("error", "activity not foreground");
            ret.put("detail", "focus=" + hasFocus + ", appFg=" + appForeground + ", topOwned=" + topTaskOwned);
            callback.invoke(ret);
            return;
        }

        Log.w(TAG, "wait foreground retry=" + retryCount);
        // Each retry reruns every check, including the activity-alive check, 200 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> executeWhenForeground(activity, scope, callback, retryCount + 1),
                RETRY_DELAY_MS
        );
    }

    /**
     * Finds this process's pid among the running app processes. Only FOREGROUND or VISIBLE
     * importance counts; a missing service, a null list, an absent pid or any exception gives
     * false.
     */
    private boolean isAppProcessForeground(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return false;
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p == null) continue;
                if (p.pid == pid) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Compares the package of the top activity in this app's first AppTask with the activity's own
     * package. Any missing piece or exception gives false.
     */
    private boolean isTopTaskOwnedByApp(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            if (appTasks == null || appTasks.isEmpty()) return false;
            ActivityManager.RecentTaskInfo info = appTasks.get(0).getTaskInfo();
            if (info == null) return false;
            ComponentName top = info.topActivity;
            if (top == null) return false;
            return activity.getPackageName().equals(top.getPackageName());
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * First parses s as a query string, so "a=1&auth_code=XY%3D&b=2" gives the decoded "XY=". If
     * that yields nothing, it takes the raw text after the first "auth_code=" up to the next '&',
     * trimmed. Returns "" when the marker is absent or s is null or empty.
     */
    private static String extractAuthCode(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            if (s.contains("auth_code=")) {
                // The dummy scheme and host make s the query part of a parseable URI.
                Uri uri = Uri.parse("x://x?" + s);
                String code = uri.getQueryParameter("auth_code");
                if (code != null && !code.isEmpty()) return code;
            }
        } catch (Throwable ignore) {}
        try {
            int idx = s.indexOf("auth_code=");
            if (idx >= 0) {
                String sub = s.substring(idx + "auth_code=".length());
                int amp = sub.indexOf('&');
                String code = amp >= 0 ? sub.substring(0, amp) : sub;
                return code.trim();
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /**
     * Renders each entry as key=[value] followed by a space and returns "null" for a null bundle.
     * It is used in logs and in the error text sent to JS.
     */
    private static String dumpBundle(Bundle b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder();
        try {
            for (String k : b.keySet()) {
                sb.append(k).append("=[").append(b.get(k)).append("] ");
            }
        } catch (Throwable ignore) {}
        return sb.toString();
    }
}
