/*
 * Tests automatic printing from push to printer. Each test turns on phone printing through
 * PrinterEngine, announces a job with a "print" push to PushService, and then runs the
 * PrinterService start intent, if any, that the push produced. Progress shows in the "print-queue"
 * preferences (the completed set, the pending list, the error, and per-job "printing:" and "sent:"
 * markers) and in the server's job state. Every PrinterService started is destroyed after the
 * test.
 */
package com.a27.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AutoPrintTest extends ShopHarness {
    /**
     * Holds each PrinterService started by announce, so stopPrinting can destroy them.
     */
    private final List<ServiceController<PrinterService>> started = new ArrayList<>();

    @After public void stopPrinting() {
        for (ServiceController<PrinterService> service : started) service.destroy();
    }

    private void printFromThisPhone(boolean on) throws Exception {
        // The PUT config sets mode 'phone', turns autoPrint on or off, and uses PrinterTest's
        // single Bluetooth printer.
        new PrinterEngine(app).call(new JSONObject("{path:'/v1/config',method:'PUT',body:{mode:'phone',autoPrint:" + on
                + ",businessId:'" + BUSINESS + "',printers:[" + PrinterTest.BLUETOOTH + "]}}"));
    }

    /** A push that announces a print job; true when it started the printer service, as Android would. */
    private boolean announce(String id) {
        Robolectric.setupService(PushService.class).onMessageReceived(
                new RemoteMessage.Builder("a27").addData("print", "1").addData("eventId", id).build());
        // The push counts as accepted only if it queued a start intent; false lets the tests check
        // that a job is not queued twice.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) started.add(Robolectric.buildService(PrinterService.class, start).create().startCommand(0, 1));
        return start != null;
    }

    private String state(String id) throws Exception {
        return server.jobs.get(id).getString("state");
    }

    @Test public void printsAnAnnouncedJobOnce() throws Exception {
        BluetoothSocket socket = pairPrinter();
        printFromThisPhone(true);
        String id = server.addJob("ticket", "", new JSONObject("{lines:[{t:'text',text:'Venta 15'}]}"));
        SharedPreferences queue = app.getSharedPreferences("print-queue", 0);
        assertTrue(announce(id));
        // The empty default set covers the time before "completed" exists.
        await(() -> queue.getStringSet("completed", java.util.Set.of()).contains(id));
        assertEquals("done", state(id));
        // The printed bytes are decoded as IBM437 to read the ticket text back.
        assertTrue(new String(printed(socket), "IBM437").contains("Venta 15\n"));
        assertEquals("[]", queue.getString("pending", ""));
        assertFalse("a completed job is not queued again", announce(id));
    }

    @Test public void keepsTheQueueRules() throws Exception {
        BluetoothSocket socket = pairPrinter();
        // Closing the socket and setting a connect exception makes every connection attempt fail
        // with "Printer off".
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Printer off"));
        printFromThisPhone(true);
        SharedPreferences queue = app.getSharedPreferences("print-queue", 0);

        String offline = server.addJob("ticket", "", new JSONObject("{lines:[]}"));
        assertTrue(announce(offline));
        await(() -> !queue.getString("error", "").isEmpty());
        assertEquals("No pudimos conectar con tu impresora.",
                ((JSONObject) new PrinterEngine(app).call(new JSONObject("{path:'/v1/status'}"))).getString("error"));
        assertEquals("[\"" + offline + "\"]", queue.getString("pending", ""));
        // The job stays reserved on the server while it waits in the local pending list.
        assertEquals("reserved", state(offline));
        assertFalse("a pending job is not queued twice", announce(offline));

        String refused = server.addJob("ticket", "", new JSONObject("{lines:[]}"));
        // Changing the job's coordination jobId makes its start fail; the last assertion checks
        // that it is still pending.
        server.jobs.get(refused).getJSONObject("coordination").put("jobId", "gone");
        assertTrue(announce(refused));

        String cut = server.addJob("ticket", "", new JSONObject("{lines:[]}"));
        // A "printing:" marker stands for a job cut off mid-print, which must go to review and
        // never start again; a "sent:" marker must end as done without printing again.
        queue.edit().putString("printing:" + cut, "{\"jobId\":\"" + cut + "\"}").commit();
        String sent = server.addJob("ticket", "", new JSONObject("{lines:[]}"));
        queue.edit().putString("sent:" + sent, "{\"jobId\":\"" + sent + "\"}").commit();
        assertTrue(announce(cut));
        assertTrue(announce(sent));
        await(() -> state(cut).equals("review") && state(sent).equals("done"));
        assertEquals("never sent again", 0, server.jobs.get(cut).getInt("starts"));
        assertEquals(0, server.jobs.get(sent).getInt("starts"));
        assertTrue("a failed start leaves the job pending", queue.getString("pending", "").contains(refused));

        printFromThisPhone(false);
        // With autoPrint off, reconcile removes the pending list entirely.
        PrinterService.reconcile(app);
        assertNull("printing off drops what is pending", queue.getString("pending", null));
    }
}
