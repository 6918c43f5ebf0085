/*
 * Receives Firebase Cloud Messaging traffic and keeps the server's push registration in step with
 * local settings. syncToken merges the per-business notification rules saved in SharedPreferences
 * with, in phone mode, the automatic-printing settings from PrinterEngine's configuration. The
 * result is one sorted subscription list, which it registers with the current token through
 * NativeApi, skipping the call when a hash of token and list is unchanged. onNewToken forces a
 * fresh registration. onMessageReceived queues print jobs through PrinterService and/or posts
 * notifications through show, which relies on channels.
 */
package com.a27.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushService extends FirebaseMessagingService {

    /**
     * Called at the start of show, so the channels exist before posting; re-creating an existing
     * channel keeps the importance the user chose. show never posts to the print channel.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("a27_admin", "Novedades de A27", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("a27_activity", "Tu negocio", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("a27_prep", "Comandas", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("a27_prep_silent", "Comandas sin sonido", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("a27_print", "Impresión automática", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Synchronized so that concurrent syncs cannot interleave registration calls and fingerprint
     * writes. Does nothing when NativeApi.access() is empty. It blocks on network calls and token
     * retrieval, so it must run off the main thread, and its exceptions propagate to the caller.
     */
    static synchronized void syncToken(Context context, boolean unregister) throws Exception {
        if (NativeApi.access().isEmpty()) return;
        android.content.SharedPreferences state = context.getSharedPreferences("native-push", Context.MODE_PRIVATE);
        // Unregistering also drops the fingerprint and turns off Firebase auto-init, until a later
        // sync turns it back on.
        if (unregister) {
            NativeApi.call("/unregister", new JSONObject());
            state.edit().remove("registration").apply();
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            return;
        }
        // TreeMap keeps businesses sorted, so the same settings always serialise to the same list
        // and the fingerprint below stays stable.
        java.util.TreeMap<String, JSONObject> subscriptions = new java.util.TreeMap<>();
        android.content.SharedPreferences prefs = context.getSharedPreferences("native-notifications", Context.MODE_PRIVATE);
        for (Object saved : prefs.getAll().values()) {
            try {
                JSONObject item = new JSONObject(String.valueOf(saved));
                String businessId = item.optString("businessId");
                // Only values whose businessId is 36 characters of hex digits and hyphens are
                // used; those, and any value that is not JSON, are skipped otherwise.
                if (!businessId.matches("[a-fA-F0-9-]{36}")) continue;
                JSONObject existing = subscriptions.get(businessId);
                if (existing == null) {
                    existing = new JSONObject().put("businessId", businessId).put("types", new JSONArray()).put("areas", new JSONArray());
                    subscriptions.put(businessId, existing);
                }
                // A disabled rule still leaves a subscription with empty arrays for its business.
                // An enabled prep rule sets areas, and any other kind sets types. A second enabled
                // rule of the same kind replaces the first one's values.
                if (item.optBoolean("enabled")) {
                    boolean prep = item.optString("kind").equals("prep");
                    existing.put(prep ? "areas" : "types", item.optJSONArray("values"));
                }
            } catch (Exception ignored) {
                // Configuración local inválida: se ignora.
            }
        }
        JSONObject config = new PrinterEngine(context).config();
        String printBusiness = config.optString("businessId");
        // Automatic printing is subscribed only when mode is phone (the default is computer) and
        // the printing businessId is well formed.
        if (config.optString("mode", "computer").equals("phone") && printBusiness.matches("[a-fA-F0-9-]{36}")) {
            JSONObject subscription = subscriptions.get(printBusiness);
            if (subscription == null) {
                subscription = new JSONObject().put("businessId", printBusiness).put("types", new JSONArray()).put("areas", new JSONArray());
                subscriptions.put(printBusiness, subscription);
            }
            java.util.Set<String> areas = new java.util.TreeSet<>();
            boolean printTickets = false;
            boolean printKitchen = false;
            JSONArray printers = config.optJSONArray("printers");
            for (int index = 0; printers != null && index < printers.length(); index++) {
                JSONObject printer = printers.getJSONObject(index);
                JSONArray roles = printer.optJSONArray("roles");
                for (int r = 0; roles != null && r < roles.length(); r++) {
                    if (roles.optString(r).equals("ticket")) printTickets = true;
                    if (roles.optString(r).equals("kitchen")) {
                        printKitchen = true;
                        // Stations count only on printers with the kitchen role. The TreeSet sorts
                        // them and drops duplicates, so a station listed by two printers appears
                        // once.
                        JSONArray stations = printer.optJSONArray("stations");
                        for (int s = 0; stations != null && s < stations.length(); s++) areas.add(stations.getString(s));
                    }
                }
            }
            // Solo se imprime automáticamente si hay impresora para ese uso
            // y la regla automática correspondiente está activa.
            printTickets = printTickets && config.optBoolean("autoPrint");
            printKitchen = printKitchen && config.optBoolean("kitchenAuto");
            // printAreas is sent even when printKitchen ends up false.
            subscription.put("printTickets", printTickets).put("printKitchen", printKitchen).put("printAreas", new JSONArray(areas));
        }
        JSONArray subscriptionList = new JSONArray();
        for (JSONObject subscription : subscriptions.values()) subscriptionList.put(subscription);
        // With nothing to subscribe, the server is told to unregister only if a registration was
        // recorded; the record is then cleared.
        if (subscriptionList.length() == 0) {
            if (state.contains("registration")) NativeApi.call("/unregister", new JSONObject());
            state.edit().remove("registration").apply();
            return;
        }
        // Firebase genera o resuelve el token antes de registrar.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        // Waits at most 20 seconds. A timeout or failed task throws out of syncToken before
        // anything is registered.
        String token = com.google.android.gms.tasks.Tasks.await(messaging.getToken(), 20, TimeUnit.SECONDS);
        // SHA-256 of the token followed by the list's JSON text, Base64 without line breaks, so
        // any change to either gives a new value.
        String fingerprint = android.util.Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest((token + subscriptionList).getBytes(StandardCharsets.UTF_8)),
            android.util.Base64.NO_WRAP);
        if (fingerprint.equals(state.getString("registration", ""))) return;
        NativeApi.call("/register", new JSONObject().put("token", token).put("subscriptions", subscriptionList).put("protocol", 2));
        // Stored only after /register returns, so a failed call is retried on the next sync.
        state.edit().putString("registration", fingerprint).apply();
    }

    @Override
    public void onNewToken(String token) {
        // Clearing the fingerprint first makes the next sync register the new token even when the
        // subscriptions are unchanged.
        getSharedPreferences("native-push", Context.MODE_PRIVATE).edit().remove("registration").apply();
        // syncToken blocks on network and token calls, so it runs on its own thread; its errors
        // are dropped, and a later sync retries.
        new Thread(() -> {
            try {
                syncToken(this, false);
            } catch (Exception ignored) {
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        java.util.Map<String, String> data = message.getData();
        // print and alert are independent flags, so one message can both queue a print job and
        // show a notification.
        if ("1".equals(data.get("print")))
            PrinterService.enqueue(this, data.get("eventId"));
        // Missing fields fall back to defaults, and eventId falls back to the message id.
        if ("1".equals(data.get("alert")))
            show(this, data.getOrDefault("title", "A27 Negocios"), data.getOrDefault("body", ""),
                data.getOrDefault("businessId", ""), data.getOrDefault("kind", "notice"), data.getOrDefault("eventId", message.getMessageId()));
    }

    static void show(Context context, String title, String body, String businessId, String kind, String eventId) {
        channels(context);
        // A deep link is built only for a well-formed businessId; otherwise the url extra is
        // empty. Any kind other than prep is sent as general.
        String url = businessId != null && businessId.matches("[a-fA-F0-9-]{36}")
            ? "https://app.example/app?pushBusiness=" + Uri.encode(businessId) + "&pushKind=" + ("prep".equals(kind) ? "prep" : "general")
            : "";
        // These flags bring an existing MainActivity to the top instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same id keys both the notification and its PendingIntent. A repeat of one event
        // replaces its earlier notification, while different events keep separate entries with
        // their own url extras.
        int identifier = (eventId == null || eventId.isEmpty() ? title + body : eventId).hashCode();
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held under this
        // request code.
        PendingIntent pending = PendingIntent.getActivity(context, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // admin has its own channel, and every kind other than prep and admin goes to the activity
        // channel.
        String channel = "prep".equals(kind) ? "a27_prep" : "admin".equals(kind) ? "a27_admin" : "a27_activity";
        if ("prep".equals(kind)) {
            try {
                // The prep rule is stored under businessId plus :prep. sound defaults to on, so a
                // missing or unparsable rule keeps the channel with sound.
                JSONObject rule = new JSONObject(context.getSharedPreferences("native-notifications", Context.MODE_PRIVATE).getString(businessId + ":prep", "{}"));
                if (!rule.optBoolean("sound", true)) channel = "a27_prep_silent";
            } catch (Exception ignored) { }
        }
        // VISIBILITY_PRIVATE hides the content on a secure lock screen.
        Notification notification = new Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title == null ? "" : title)
            .setContentText(body == null ? "" : body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        try {
            context.getSystemService(NotificationManager.class).notify(identifier, notification);
        } catch (SecurityException permissionRemoved) {
            // Sin permiso de notificaciones no se muestra nada.
        }
    }
}
