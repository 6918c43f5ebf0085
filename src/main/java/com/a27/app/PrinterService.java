/*
 * Keeps a persisted queue of print job ids in the "print-queue" preferences and works through it
 * in a foreground service on one background thread. The static entry points reconcile, enqueue and
 * retry read the PrinterEngine config, then start or stop the service. onStartCommand posts the
 * ongoing notification before handing drain to the executor. drain fetches each job, picks a
 * printer, asks the server for the go, and writes a "printing:" marker before sending and a
 * "sent:" marker after. A restart can then tell an unconfirmed send from a confirmed one. complete
 * and review both take the id off the pending list for good.
 */
package com.a27.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrinterService extends Service {
    /**
     * drain runs only on this single thread, both the first run and its 15-second reschedules, so
     * passes never overlap.
     */
    private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor();
    private boolean working = false;

    /**
     * Returns true only if mode is "phone", at least one printer is configured, and autoPrint or
     * kitchenAuto is set. A missing mode defaults to "computer", and any config error also gives
     * false.
     */
    private static boolean enabled(Context c) {
        try {
            JSONObject cfg = new PrinterEngine(c).config();
            return cfg.optString("mode", "computer").equals("phone")
                    && cfg.optJSONArray("printers") != null
                    && cfg.getJSONArray("printers").length() > 0
                    && (cfg.optBoolean("autoPrint") || cfg.optBoolean("kitchenAuto"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When printing is off, the pending list is dropped, but the completed set and any attempt
     * markers are kept.
     */
    static void reconcile(Context c) {
        if (enabled(c)) { start(c); return; }
        c.stopService(new Intent(c, PrinterService.class));
        c.getSharedPreferences("print-queue", MODE_PRIVATE).edit().remove("pending").apply();
    }

    private static void start(Context c) {
        try {
            // If the foreground start is refused, the user gets a tap-to-reconnect notice and the
            // queue is left as is.
            c.startForegroundService(new Intent(c, PrinterService.class));
        } catch (Exception e) {
            PushService.show(c, "Tu impresora necesita atención", "Toca para volver a conectar tu impresora.", "", "notice", "printer-reconnect");
        }
    }

    /**
     * Static synchronized, so it shares the class lock with complete(Context, String), and the two
     * read-modify-write cycles on "pending" cannot interleave.
     */
    static synchronized void enqueue(Context c, String id) {
        // Accepts only 36 characters of hex digits and hyphens, and nothing is queued while
        // printing is off.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}") || !enabled(c)) return;
        SharedPreferences p = c.getSharedPreferences("print-queue", MODE_PRIVATE);
        if (p.getStringSet("completed", Collections.emptySet()).contains(id)) return;
        try {
            JSONArray q = new JSONArray(p.getString("pending", "[]"));
            for (int i = 0; i < q.length(); i++) if (id.equals(q.optString(i))) return;
            // At 300 pending ids a new id is refused and a notice is shown instead, so the 301st
            // job is not stored.
            if (q.length() >= 300) {
                PushService.show(c, "Revisa tu impresora", "Hay impresiones pendientes. Toca para revisarlas.", "", "notice", "printer-queue");
                return;
            }
            q.put(id);
            // commit writes synchronously, so the id is saved before the service is started to
            // read it.
            p.edit().putString("pending", q.toString()).commit();
            start(c);
        } catch (Exception ignored) {}
    }

    /**
     * Clears the stored error message and restarts the service if printing is still enabled.
     */
    static void retry(Context c) {
        c.getSharedPreferences("print-queue", MODE_PRIVATE).edit().remove("error").apply();
        if (enabled(c)) start(c);
    }

    @Override public void onCreate() {
        super.onCreate();
        PushService.channels(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        PendingIntent open = PendingIntent.getActivity(this, 71, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "a27_print").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("A27 · Impresión automática")
                .setContentText("Tu impresora está lista para recibir tickets y comandas.")
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).build();
        // If the foreground start throws a SecurityException, the service stops instead of running
        // without its notification.
        try { startForeground(2701, n); }
        catch (SecurityException e) { stopSelf(); return START_NOT_STICKY; }
        queue.execute(this::drain);
        // START_STICKY lets the system restart the service, and the restarted service drains the
        // persisted queue again.
        return START_STICKY;
    }

    private void drain() {
        if (working) return;
        working = true;
        try {
            SharedPreferences p = getSharedPreferences("print-queue", MODE_PRIVATE);
            // Reads a snapshot of the list. Ids enqueued during the pass are picked up by the
            // rescheduled pass.
            JSONArray q = new JSONArray(p.getString("pending", "[]"));
            // enabled is checked again before each job, so turning printing off stops the pass
            // midway.
            for (int i = 0; i < q.length() && enabled(this); i++) {
                String id = q.getString(i);
                JSONObject job = null;
                try {
                    // A send that was already recorded only needs its finish confirmation.
                    String sent = p.getString("sent:" + id, "");
                    if (!sent.isEmpty()) {
                        JSONObject coord = new JSONObject(sent);
                        coord.put("outcome", "done");
                        NativeApi.call("/v1/printing/finish", coord);
                        complete(id);
                        continue;
                    }
                    // A "printing:" marker with no "sent:" marker means the send may or may not
                    // have reached the printer, so it is reported for review, not resent.
                    if (p.contains("printing:" + id)) {
                        JSONObject coord = new JSONObject(p.getString("printing:" + id, "{}"));
                        coord.put("outcome", "review");
                        NativeApi.call("/v1/printing/finish", coord);
                        review(id);
                        continue;
                    }
                    job = NativeApi.call("/print/" + id, null);
                    String state = job.optString("state");
                    if (state.equals("done")) { complete(id); continue; }
                    if (state.equals("review")) { review(id); continue; }
                    // Any state other than done, review or reserved leaves the id pending for a
                    // later pass.
                    if (!state.equals("reserved")) continue;
                    JSONObject cfg = new PrinterEngine(this).config();
                    String role = job.getString("role"), station = job.optString("station");
                    JSONArray printers = cfg.getJSONArray("printers");
                    JSONObject matched = null;
                    // The first printer in config order that matches both role and station wins.
                    // For example, a kitchen job for station "bar" skips a printer with roles
                    // ["kitchen"] and stations ["grill"], but matches one with an empty stations
                    // list.
                    for (int j = 0; j < printers.length(); j++) {
                        JSONObject candidate = printers.getJSONObject(j);
                        JSONArray roles = candidate.optJSONArray("roles");
                        JSONArray stations = candidate.optJSONArray("stations");
                        // A printer without stations, or a job without a station, matches any station.
                        boolean roleMatch = false,
                                stationMatch = stations == null || stations.length() == 0 || station.isEmpty();
                        for (int k = 0; roles != null && k < roles.length(); k++)
                            roleMatch = roleMatch || role.equals(roles.optString(k));
                        for (int k = 0; stations != null && k < stations.length(); k++)
                            stationMatch = stationMatch || station.equals(stations.optString(k));
                        if (roleMatch && stationMatch) { matched = candidate; break; }
                    }
                    // Thrown before any marker exists, so the catch treats it as safe and keeps
                    // the job for retry.
                    if (matched == null) throw new PrinterEngine.DeliveryException(false, new Exception("Conecta una impresora."));
                    JSONObject coord = job.getJSONObject("coordination");
                    // Without the server's go the job stays pending and is asked again on the next
                    // pass.
                    if (!NativeApi.call("/v1/printing/start", coord).optBoolean("go")) continue;
                    // Record the attempt before sending, so an interrupted send is reviewed instead of reprinted.
                    if (!p.edit().putString("printing:" + id, coord.toString()).commit())
                        throw new PrinterEngine.DeliveryException(false, new Exception("No pudimos guardar la confirmación."));
                    new PrinterEngine(this).call(new JSONObject().put("path", "/v1/print").put("body",
                            new JSONObject().put("printerId", matched.getString("id"))
                                    .put("role", role).put("doc", job.getJSONObject("doc"))));
                    // If this commit fails after the send, the plain exception leaves the
                    // "printing:" marker in place, so the catch classes it as possibly printed and
                    // sends it to review.
                    if (!p.edit().putString("sent:" + id, coord.toString())
                            .remove("printing:" + id).commit())
                        throw new Exception("Revisa la impresión.");
                    coord.put("outcome", "done");
                    NativeApi.call("/v1/printing/finish", coord);
                    complete(id);
                    p.edit().remove("error").putLong("lastSuccess", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    // Once "sent:" is saved the job did print, so it stays pending and the next
                    // pass only reports the finish.
                    if (p.contains("sent:" + id)) continue;
                    // Before the attempt is recorded nothing was sent, so any error is safe. After
                    // it, only a delivery error that rules out printing counts as safe, and every
                    // other exception is treated as possibly printed.
                    boolean safe = !p.contains("printing:" + id) || e instanceof PrinterEngine.DeliveryException
                            && !((PrinterEngine.DeliveryException) e).mayHavePrinted;
                    // Coordination is reported only if the job was fetched. A failed fetch just
                    // records the error below.
                    if (job != null && job.has("coordination")) {
                        JSONObject coord = job.getJSONObject("coordination");
                        coord.put("outcome", safe ? "retry" : "review");
                        try { NativeApi.call("/v1/printing/finish", coord); } catch (Exception ignored) {}
                        if (!safe) { review(id); continue; }
                        // Nothing was printed, so the attempt marker can go and the job is retried.
                        p.edit().remove("printing:" + id).apply();
                    }
                    p.edit().putString("error", "No pudimos conectar con tu impresora.").apply();
                    PushService.show(this, "Tu impresora necesita atención",
                            "Toca para volver a conectar. Guardamos tus impresiones pendientes.", "", "notice", "printer-reconnect");
                }
            }
            // Anything still pending, whether failed, skipped or unconfirmed, triggers another
            // pass in 15 seconds.
            if (new JSONArray(p.getString("pending", "[]")).length() > 0)
                queue.schedule(this::drain, 15, TimeUnit.SECONDS);
        } catch (Exception ignored) {} finally { working = false; }
    }

    /**
     * Takes the job off the queue like complete, then flags the sale for a manual check, because
     * reprinting could duplicate a ticket.
     */
    private void review(String id) throws Exception {
        complete(id);
        getSharedPreferences("print-queue", MODE_PRIVATE).edit().putBoolean("review", true)
                .putString("error", "Revisa si la impresión salió antes de volver a imprimirla.").apply();
        PushService.show(this, "Revisa la impresión", "No repetimos el envío para evitar duplicados. Puedes revisar la venta y volver a imprimirla si hace falta.", "", "notice", "printer-review");
    }
    /**
     * Rebuilds the pending list without the id and adds the id to the completed set that enqueue
     * uses to reject repeats.
     */
    private static synchronized void complete(Context c, String id) throws Exception {
        SharedPreferences p = c.getSharedPreferences("print-queue", MODE_PRIVATE);
        JSONArray q = new JSONArray(p.getString("pending", "[]")), next = new JSONArray();
        for (int i = 0; i < q.length(); i++) if (!id.equals(q.optString(i))) next.put(q.optString(i));
        Set<String> done = new HashSet<>(p.getStringSet("completed", Collections.emptySet()));
        done.add(id);
        while (done.size() > 2000) done.remove(done.iterator().next());
        // Drops the per-id "doc:", "printing:" and "sent:" keys in the same synchronous commit, so
        // no stale marker outlives the queue entry.
        p.edit().putString("pending", next.toString()).putStringSet("completed", done)
                .remove("doc:" + id).remove("printing:" + id).remove("sent:" + id).commit();
    }

    private void complete(String id) throws Exception { complete(this, id); }

    /**
     * shutdownNow cancels any scheduled drain and interrupts a running one, so the work stops with
     * the service.
     */
    @Override public void onDestroy() { queue.shutdownNow(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
