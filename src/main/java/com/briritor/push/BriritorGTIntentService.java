/*
 * Handles Getui push SDK callbacks, acting only on pass-through messages: each payload is decoded
 * as UTF-8, a delivery acknowledgement is posted to a gateway on a background thread, and a
 * high-priority system notification is shown unless the same record or message id was shown within
 * ten minutes. Acks are deduplicated in memory through a static key set; a failed post removes its
 * key so a later copy can retry. Notification dedup persists in SharedPreferences as
 * key-to-timestamp strings and is pruned once 600 entries build up. Identifiers are looked up
 * under several alias keys, first at the root and then inside nested objects or JSON strings.
 */
package com.briritor.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import io.dcloud.PandoraEntry;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BriritorGTIntentService extends GTIntentService {
    private static final String TAG = "MX_ACK_NATIVE";
    private static final String ACK_URL = "https://push-gateway.example/api/notifications/records/ack";
    private static final String CHANNEL_ID = "briritor_chat_notice";
    private static final String CHANNEL_NAME = "满席消息通知";
    private static final String PREF_STRONG_NOTIFY = "mx_push_strong_notify_v1";
    /**
     * Ten minutes (600,000 ms), used both as the notification dedup window and as the age past
     * which pruning removes entries.
     */
    private static final long STRONG_NOTIFY_TTL_MS = 10 * 60 * 1000L;
    /**
     * Static, so it is shared by every service instance and ack thread in the process and emptied
     * on restart; concurrent because postAck removes keys from worker threads. Holds keys such as
     * "rid:42:u:7".
     */
    private static final Set<String> ACK_SENT = ConcurrentHashMap.newKeySet();

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.i(TAG, "onReceiveServicePid: " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.i(TAG, "onReceiveClientId: " + clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // A null message or payload is neither acknowledged nor shown.
        if (msg == null || msg.getPayload() == null) return;
        String payload = new String(msg.getPayload(), StandardCharsets.UTF_8);
        // 透传到达即发送送达回执，缺少标识或用户时跳过。
        tryAck(payload);
        // May be null; later steps tolerate that, and a null gives an empty dedup key, so the
        // notice is shown with default texts.
        JSONObject json = parseJson(payload);
        // 同一 recordId/messageId 在有效期内只展示一次系统通知。
        boolean firstShow = tryConsumeStrongNotify(context, json);
        if (!firstShow) {
            Log.i(TAG, "STRONG_NOTIFY_DEDUP_SKIP (同 recordId/messageId 已展示)");
            return;
        }
        showLocalNotification(context, payload, json);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.i(TAG, "onReceiveOnlineState: " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    /**
     * Acks only when a record or message id and a receiver id are present; pickLong returns 0 for
     * an absent id. Exceptions are only logged, so an ack problem never stops the notification.
     */
    private void tryAck(String payload) {
        try {
            JSONObject json = parseJson(payload);
            if (json == null) return;
            // The bare "id" alias counts only as a record id.
            long recordId = pickLong(json, "recordId", "record_id", "rid", "id");
            long messageId = pickLong(json, "messageId", "message_id");
            long businessId = pickLong(json, "businessId", "business_id", "partyId", "party_id");
            long userId = pickLong(json, "receiverId", "receiver_id", "toUserId", "to_user_id", "userId");
            if (recordId <= 0 && messageId <= 0) return;
            if (userId <= 0) {
                Log.w(TAG, "ACK_SKIP_NO_USER");
                return;
            }
            // Keys by record id when present, otherwise by message id plus business id, e.g.
            // messageId 9 with no business id and receiver 7 gives "mid:9:bid:0:u:7".
            String key = recordId > 0 ? ("rid:" + recordId) : ("mid:" + messageId + ":bid:" + businessId);
            key += ":u:" + userId;
            // A key already in the set means an ack for it is in flight or already succeeded.
            if (ACK_SENT.contains(key)) return;
            ACK_SENT.add(key);
            JSONObject body = new JSONObject();
            // The body carries the same identifier form as the key; a zero business id is left
            // out.
            if (recordId > 0) {
                body.put("recordId", recordId);
            } else {
                body.put("messageId", messageId);
                if (businessId > 0) body.put("businessId", businessId);
            }
            String bodyStr = body.toJSONString();
            final String finalKey = key;
            // The network call runs off the SDK callback thread; the receiver id travels as the
            // X-User-Id header.
            new Thread(() -> postAck(bodyStr, String.valueOf(userId), finalKey), "briritor-ack-thread").start();
        } catch (Exception e) {
            Log.w(TAG, "ACK_PARSE_FAIL: " + e);
        }
    }

    /**
     * Runs on the ack thread. The endpoint can be replaced through the system property
     * "briritor.push.ackUrl". A non-2xx status or any exception drops the key from ACK_SENT so a
     * redelivered message can ack again; on success the key stays for the process lifetime.
     */
    private void postAck(String bodyStr, String userId, String key) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("briritor.push.ackUrl", ACK_URL)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("X-Gateway-Token", "YOUR_GATEWAY_TOKEN");
            conn.setRequestProperty("X-Gateway-Processed", "true");
            conn.setRequestProperty("X-User-Id", userId);
            try (OutputStream os = conn.getOutputStream()) {
                byte[] data = bodyStr.getBytes(StandardCharsets.UTF_8);
                os.write(data);
                os.flush();
            }
            // Sends the request and waits for the status, bounded by the 5-second read timeout.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "ACK_SEND_FAIL: " + key + ", code=" + code);
                ACK_SENT.remove(key);
            } else {
                Log.i(TAG, "ACK_SEND_OK: " + key + ", code=" + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "ACK_SEND_ERR: " + key + ", err=" + e);
            ACK_SENT.remove(key);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Derives the notification id, so notices sharing a room or business id reuse one slot and a
     * newer one replaces the older. Order: root roomId/room_id, then those keys inside "params",
     * then root businessId/partyId. Ids are reduced modulo Integer.MAX_VALUE, e.g. roomId
     * 3000000000 gives 852516353.
     */
    private int extractNotifyId(JSONObject json) {
        if (json != null) {
            String[] roomKeys = new String[]{"roomId", "room_id"};
            for (String key : roomKeys) {
                long v = toLong(json.get(key));
                if (v > 0) return (int) (v % Integer.MAX_VALUE);
            }
            JSONObject params = safeObj(json.get("params"));
            if (params != null) {
                for (String key : roomKeys) {
                    long v = toLong(params.get(key));
                    if (v > 0) return (int) (v % Integer.MAX_VALUE);
                }
            }
            String[] bidKeys = new String[]{"businessId", "partyId"};
            for (String key : bidKeys) {
                long v = toLong(json.get(key));
                if (v > 0) return (int) (v % Integer.MAX_VALUE);
            }
        }
        // With no usable id, the masked current time gives a non-negative id, normally a fresh
        // slot per notice.
        return (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
    }

    /**
     * Returns null for null, blank or unparseable text, so callers check only for null.
     */
    private JSONObject parseJson(String raw) {
        try {
            if (raw == null || raw.trim().isEmpty()) return null;
            return JSON.parseObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first positive value, trying every alias at the root in the given order before
     * any nested container, then each container in the listed order; 0 means not found. E.g.
     * {"data":{"rid":5}} with the record-id aliases yields 5.
     */
    private long pickLong(JSONObject root, String... keys) {
        for (String key : keys) {
            long v = toLong(root.get(key));
            if (v > 0) return v;
        }
        JSONObject[] containers = new JSONObject[]{
                safeObj(root.get("payload")),
                safeObj(root.get("data")),
                safeObj(root.get("extra")),
                safeObj(root.get("params")),
                safeObj(root.get("body")),
                safeObj(root.get("content"))
        };
        for (JSONObject c : containers) {
            if (c == null) continue;
            for (String key : keys) {
                long v = toLong(c.get(key));
                if (v > 0) return v;
            }
        }
        return 0;
    }

    /**
     * Accepts either a nested object or a string holding JSON; anything else, or a parse failure,
     * gives null.
     */
    private JSONObject safeObj(Object value) {
        try {
            if (value instanceof JSONObject) return (JSONObject) value;
            if (value instanceof String) return JSON.parseObject((String) value);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Accepts numbers and numeric strings; zero, negatives, decimals such as "1.5" or 5.0, and
     * non-numeric text all give 0, which callers read as absent.
     */
    private long toLong(Object value) {
        if (value == null) return 0;
        try {
            long n = Long.parseLong(String.valueOf(value).trim());
            return n > 0 ? n : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns true when the notice should be shown. Without a key it always shows; on any error it
     * also shows. A hit inside the window returns false without refreshing the stored time, so the
     * window runs from the first show. An unparseable stored time counts as absent and is
     * overwritten.
     */
    private boolean tryConsumeStrongNotify(Context context, JSONObject json) {
        try {
            String key = buildStrongNotifyDedupKey(json);
            if (key == null || key.isEmpty()) return true;
            SharedPreferences sp = context.getSharedPreferences(PREF_STRONG_NOTIFY, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String last = sp.getString(key, null);
            if (last != null) {
                try {
                    long t = Long.parseLong(last);
                    if (now - t < STRONG_NOTIFY_TTL_MS) return false;
                } catch (Exception ignored) {
                }
            }
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so the next message sees this timestamp.
            sp.edit().putString(key, String.valueOf(now)).apply();
            pruneStrongNotifyIfNeeded(sp, now);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "STRONG_NOTIFY_DEDUP_ERR: " + e);
            return true;
        }
    }

    /**
     * Only scans once 600 or more entries exist, removing those older than the window; non-string
     * or unparseable values are left in place. Nothing is written when nothing qualifies.
     */
    private void pruneStrongNotifyIfNeeded(SharedPreferences sp, long now) {
        try {
            Map<String, ?> all = sp.getAll();
            if (all == null || all.size() < 600) return;
            SharedPreferences.Editor editor = sp.edit();
            int removed = 0;
            for (Map.Entry<String, ?> en : all.entrySet()) {
                Object v = en.getValue();
                if (!(v instanceof String)) continue;
                try {
                    long t = Long.parseLong((String) v);
                    if (now - t > STRONG_NOTIFY_TTL_MS) {
                        editor.remove(en.getKey());
                        removed++;
                    }
                } catch (Exception ignored) {
                }
            }
            if (removed > 0) {
                editor.apply();
                Log.i(TAG, "STRONG_NOTIFY_PRUNE removed=" + removed);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Precedence: the string recordIdStr, then a numeric record id, then a message id. Unlike the
     * ack key, this key is not scoped by user, omits the bare "id" alias and accepts "msgId". E.g.
     * {"recordIdStr":" 77 "} gives "rids:77".
     */
    private String buildStrongNotifyDedupKey(JSONObject json) {
        if (json == null) return "";
        String rids = pickString(json, "recordIdStr");
        if (rids != null && !rids.isBlank()) return "rids:" + rids.trim();
        long rid = pickLong(json, "recordId", "record_id", "rid");
        if (rid > 0) return "rid:" + rid;
        long mid = pickLong(json, "messageId", "message_id", "msgId");
        if (mid > 0) return "mid:" + mid;
        return "";
    }

    /**
     * Returns the first non-blank value as trimmed text, converting non-strings with
     * String.valueOf; it searches only payload, params and data, fewer containers than pickLong.
     * Null means not found.
     */
    private String pickString(JSONObject root, String... keys) {
        for (String key : keys) {
            Object v = root.get(key);
            if (v == null) continue;
            String text = String.valueOf(v).trim();
            if (!text.isEmpty()) return text;
        }
        JSONObject[] containers = new JSONObject[]{
                safeObj(root.get("payload")),
                safeObj(root.get("params")),
                safeObj(root.get("data"))
        };
        for (JSONObject c : containers) {
            if (c == null) continue;
            for (String key : keys) {
                Object v = c.get(key);
                if (v == null) continue;
                String text = String.valueOf(v).trim();
                if (!text.isEmpty()) return text;
            }
        }
        return null;
    }

    /**
     * Title and content are read only from the root object; a missing or blank value keeps the
     * default text, and a present value is shown untrimmed.
     */
    private void showLocalNotification(Context context, String payload, JSONObject payloadJson) {
        try {
            JSONObject json = payloadJson != null ? payloadJson : parseJson(payload);
            String title = "满席通知";
            String content = "您有一条新消息";
            if (json != null) {
                Object t = json.get("title");
                Object c = json.get("content");
                if (t != null && !String.valueOf(t).trim().isEmpty()) title = String.valueOf(t);
                if (c != null && !String.valueOf(c).trim().isEmpty()) content = String.valueOf(c);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Notification channels exist from API 26; creating the channel on every call is
            // allowed, as an existing id is not duplicated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("聊天与聚会消息提醒");
                nm.createNotificationChannel(channel);
            }

            // Falls back to the PandoraEntry activity when the package has no launcher intent; the
            // raw payload rides along as the "payload" extra.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) launch = new Intent(context, PandoraEntry.class);
            launch.putExtra("payload", payload);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int pFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE is available from API 23. The time-based request code keeps pending
            // intents distinct, so FLAG_UPDATE_CURRENT does not rewrite another notice's payload
            // extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pFlags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(
                    context,
                    (int) (System.currentTimeMillis() & Integer.MAX_VALUE),
                    launch,
                    pFlags
            );

            Notification notice = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(com.briritor.app.R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pi)
                    .build();
            // The id from extractNotifyId decides whether this notice replaces an earlier one for
            // the same room or business.
            nm.notify(extractNotifyId(json), notice);
        } catch (Exception e) {
            Log.w(TAG, "SHOW_NOTIFICATION_ERR: " + e);
        }
    }
}
