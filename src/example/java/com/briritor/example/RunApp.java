/*
 * run() starts the launcher before loadModules because each module is given a UniSDKInstance
 * around that page, and call() looks modules up in the map that loadModules fills. The page's
 * calls go out in sequence: Getui's client id around agreeToPush, then Alipay login. The started
 * activity is read only after the main looper is idled. Pushes come last and only when
 * push.payloads is set, and all results are printed rather than asserted.
 */
package com.briritor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briritor.push.BriritorGTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSystemClock;

import pushgateway.PushGateway;

/**
 * Runs the app as its hosts do: Robolectric starts it from the manifest, this class plays the
 * uni-app runtime (modules from dcloud_uniplugins.json, the page's calls) and Getui (pushes from
 * the file named by -Dpush.payloads, one JSON payload a line). -Dalipay.options is login's options.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Map<String, UniModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Activity page = startLauncher(app);
        System.out.println("launcher: " + page.getComponentName().getClassName());
        loadModules(app, page);

        // The two getClientId calls bracket agreeToPush, so the printed answers show the id before
        // and after consent.
        call("GetuiModule", "getClientId");
        call("GetuiModule", "agreeToPush");
        call("GetuiModule", "getClientId");
        String options = System.getProperty("alipay.options");
        // AlipayLoginTest advances the clock the same way before each login that is expected to
        // start authorization; its call made without the advance gets code 5000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The conditional's static type is org.json.JSONObject, so with the property unset args is
        // {null}, one null argument rather than a null array; login then falls back to scope
        // auth_user, as AlipayLoginTest shows.
        call("DHQAlipayAuthModule", "login", options == null ? null : new org.json.JSONObject(options));
        // Idling runs the work login posted to the main looper, so any activity it starts is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page).getNextStartedActivity();
        if (started != null) {
            System.out.println("login started " + started.getComponent().getClassName() + " url=" + started.getStringExtra("url"));
        }

        String payloads = System.getProperty("push.payloads");
        if (payloads != null) push(app, payloads);
    }

    private static Activity startLauncher(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> controller =
                Robolectric.buildActivity(classOf(launch.getComponent().getClassName()), launch).setup();
        // Focus is given because login checks it: an unfocused launcher gets the
        // activity-not-foreground error in AlipayLoginTest.
        controller.windowFocusChanged(true);
        return ownTopTask(controller.get());
    }

    /** Android's part for a started activity: its task is the app's top task. */
    public static Activity ownTopTask(Activity activity) {
        // Installs a single app task whose top activity is this one, replacing the tasks the
        // shadow ActivityManager held, so AlipayLoginTest's login sees topOwned=true.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = activity.getComponentName();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        return activity;
    }

    /**
     * Wraps ClassNotFoundException so callers need not declare it; the cast is unchecked, so a
     * wrong type shows up only where the class is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uni-app runtime's part: each module of the plug-in list, on the page. */
    private void loadModules(Context app, Activity page) throws Exception {
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject list = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object nativePlugin : list.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) nativePlugin).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    if (!"module".equals(plugin.getString("type"))) continue;
                    UniModule module = (UniModule) classOf(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    // Modules see the page, not the Application, as their context; AlipayLoginTest
                    // shows login answers activity is null when given a plain Application.
                    module.mUniSDKInstance = new UniSDKInstance(page);
                    modules.put(plugin.getString("name"), module);
                    System.out.println("module " + plugin.getString("name") + ": " + plugin.getString("class"));
                }
            }
        }
    }

    /** A page's call: the module's @UniJSMethod of that name, with a callback that prints. */
    private void call(String module, String method, Object... args) throws Exception {
        UniModule target = modules.get(module);
        // Every public method with this name and the annotation is invoked, inherited ones
        // included, so overloads would each run; with no match nothing happens and nothing is
        // printed.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            // The callback goes in one extra last slot: login(options) becomes invoke(target,
            // options, callback) and getClientId() becomes invoke(target, callback); a mismatched
            // parameter list fails with IllegalArgumentException.
            Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
            all[args.length] = (io.dcloud.feature.uniapp.bridge.UniJSCallback)
                    data -> System.out.println(module + "." + method + " -> " + JSON.toJSONString(data));
            m.invoke(target, all);
        }
    }

    /** Getui's part: each payload to the intent service, with the acks going to the gateway. */
    private static void push(Application app, String payloadFile) throws Exception {
        try (PushGateway gateway = new PushGateway()) {
            // Set before the service is built so its acks go to this gateway; the property stays
            // set afterwards.
            System.setProperty("briritor.push.ackUrl", gateway.ackUrl());
            BriritorGTIntentService service = Robolectric.buildService(BriritorGTIntentService.class).create().get();
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (String payload : Files.readAllLines(Paths.get(payloadFile))) {
                if (payload.isBlank()) continue;
                Map<Integer, Notification> before = active(nm);
                System.out.println("push " + payload);
                service.onReceiveMessageData(service, new GTTransmitMessage(payload.getBytes(StandardCharsets.UTF_8)));
                active(nm).forEach((id, n) -> {
                    // A notification counts as new when its id was absent before or now maps to a
                    // different Notification object, so a repost under the same id is printed too.
                    if (before.get(id) != n) {
                        System.out.println("notification id=" + id + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                                + " text=" + n.extras.getString(Notification.EXTRA_TEXT));
                    }
                });
            }
            // Joins each live thread named briritor-ack-thread so its work ends before the ack
            // list is printed; a thread started after this snapshot is not waited for.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("briritor-ack-thread".equals(t.getName())) t.join();
            }
            gateway.acks().forEach(System.out::println);
        }
    }

    private static Map<Integer, Notification> active(NotificationManager nm) {
        Map<Integer, Notification> byId = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) byId.put(sbn.getId(), sbn.getNotification());
        return byId;
    }
}
