/*
 * Tests how BriritorGTIntentService handles Getui pass-through payloads: the ack it POSTs, which
 * payloads are acked or skipped, retry after a failed ack, and the notification it posts. One
 * loopback PushGateway serves the whole class and its URL is passed through a system property.
 * Each test gets a new service and an emptied ack list, and tests poll because acks arrive
 * asynchronously.
 */
package com.briritor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.message.GTTransmitMessage;

import io.dcloud.PandoraEntry;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import pushgateway.PushGateway;

@RunWith(RobolectricTestRunner.class)
// instrumented, so that the service's clock is Robolectric's
@Config(instrumentedPackages = "com.briritor.push")
public class PushMessageTest {
    private static final String ACK_URL_PROPERTY = "briritor.push.ackUrl";
    private static PushGateway gateway;

    private BriritorGTIntentService service;
    private NotificationManager notifications;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new PushGateway();
        System.setProperty(ACK_URL_PROPERTY, gateway.ackUrl());
    }

    @AfterClass
    public static void stopGateway() {
        // Cleared so later classes in the same JVM don't post to a stopped server.
        System.clearProperty(ACK_URL_PROPERTY);
        gateway.close();
    }

    @Before
    public void createService() {
        // The ack list is shared by the class, so each test starts from zero for awaitAcks'
        // counts.
        gateway.acks().clear();
        service = Robolectric.buildService(BriritorGTIntentService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliver(String payload) {
        service.onReceiveMessageData(service, new GTTransmitMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<PushGateway.Ack> awaitAcks(int count) throws InterruptedException {
        // Polls at most 100 times 50 ms, about 5 s, then asserts the exact count, so extra acks
        // also fail.
        for (int i = 0; i < 100 && gateway.acks().size() < count; i++) Thread.sleep(50);
        assertEquals(count, gateway.acks().size());
        return gateway.acks();
    }

    private static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("MX_ACK_NATIVE").stream().anyMatch(l -> l.msg.startsWith(message))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no log " + message);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pushIsAckedAndShownAsNotificationThatOpensTheApp() throws Exception {
        String payload = "{\"recordId\":42,\"receiverId\":7,\"title\":\"Party tonight\",\"content\":\"Table 3\",\"roomId\":9}";
        deliver(payload);

        PushGateway.Ack ack = awaitAcks(1).get(0);
        // receiverId goes out as the X-User-Id header, and the body holds only recordId; title,
        // content and roomId are not sent.
        assertEquals("7", ack.userId);
        assertEquals(JSON.parseObject("{\"recordId\":42}"), JSON.parseObject(ack.body));

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Party tonight", title(n));
        assertEquals("Table 3", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens PandoraEntry with the raw payload string as the payload extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PandoraEntry.class.getName(), tap.getComponent().getClassName());
        assertEquals(payload, tap.getStringExtra("payload"));
    }

    @Test
    public void ackRules() throws Exception {
        deliver("{\"messageId\":100,\"businessId\":5,\"receiverId\":7}");
        assertEquals(JSON.parseObject("{\"messageId\":100,\"businessId\":5}"), JSON.parseObject(awaitAcks(1).get(0).body));

        deliver("{\"recordId\":101}");
        deliver("{\"recordId\":102,\"receiverId\":8}");
        deliver("{\"recordId\":102,\"receiverId\":8}");
        // Count 2 is the messageId ack plus one for 102: 101 has no receiverId and is not acked,
        // and the repeated 102 is acked once.
        assertEquals(JSON.parseObject("{\"recordId\":102}"), JSON.parseObject(awaitAcks(2).get(1).body));

        // An unregistered path makes HttpServer answer 404, so this ack fails and is logged.
        System.setProperty(ACK_URL_PROPERTY, gateway.ackUrl().replace(PushGateway.ACK_PATH, "/missing"));
        deliver("{\"recordId\":103,\"receiverId\":8}");
        awaitLog("ACK_SEND_FAIL: rid:103:u:8");
        System.setProperty(ACK_URL_PROPERTY, gateway.ackUrl());
        // The same record is acked once the URL is restored, so a failed ack is not remembered as
        // sent.
        deliver("{\"recordId\":103,\"receiverId\":8}");
        assertEquals(JSON.parseObject("{\"recordId\":103}"), JSON.parseObject(awaitAcks(3).get(2).body));
    }

    @Test
    public void notificationRules() {
        deliver("{\"recordId\":200,\"title\":\" \",\"content\":\"\",\"roomId\":1}");
        // The notification id is the roomId; a blank title and empty content give the default
        // texts.
        Notification defaults = shadowOf(notifications).getNotification(1);
        assertEquals("满席通知", title(defaults));
        assertEquals("您有一条新消息", defaults.extras.getString(Notification.EXTRA_TEXT));

        deliver("{\"recordId\":201,\"title\":\"first\",\"roomId\":2}");
        deliver("{\"recordId\":202,\"title\":\"second\",\"roomId\":2}");
        // Two notifications remain, ids 1 and 2, because the second roomId 2 payload replaced the
        // first under id 2.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals("second", title(shadowOf(notifications).getNotification(2)));

        notifications.cancelAll();
        deliver("{\"recordId\":202,\"title\":\"again\",\"roomId\":2}");
        // After cancelAll, record 202 delivered again within the window posts nothing.
        assertNull(shadowOf(notifications).getNotification(2));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        deliver("{\"recordId\":202,\"title\":\"again\",\"roomId\":2}");
        // Ten minutes later the same record is shown again, so the suppression lapses within that
        // time.
        assertNotNull(shadowOf(notifications).getNotification(2));
    }
}
