/*
 * Tests push registration and alerts. The device registers with the server only while the WebView
 * holds a session cookie. The subscriptions it sends combine the choices saved through
 * "notifications" with the printer config. The permission dialog is asked once, the test push
 * reaches the registered token, and PushService turns alert messages into notifications that
 * reopen the app at a link. server.registrations holds what the server received for each device.
 */
package com.a27.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends ShopHarness {
    /**
     * These are the general notifications for sales with sound, and several tests reuse them.
     */
    static final String GENERAL = "{kind:'general',enabled:true,values:['sales'],businessId:'" + BUSINESS + "',sound:true}";

    private String subscriptions() throws Exception {
        // Each test here registers a single device, so the first registration is the one to read.
        return server.registrations.values().iterator().next().getJSONArray("subscriptions").toString();
    }

    @Test public void registrationFollowsTheWebSession() throws Exception {
        String cookie = CookieManager.getInstance().getCookie(server.origin());
        // With no cookies, NativeApi sends an empty Cookie header, and the choice below registers
        // nothing.
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity activity = open();
        call(activity, "notifications", GENERAL);
        assertTrue(server.registrations.isEmpty());

        CookieManager.getInstance().setCookie(server.origin(), cookie);
        // Restoring the cookie and calling "session" registers with the saved sales choice.
        call(activity, "session", "{}");
        assertEquals("[{\"businessId\":\"" + BUSINESS + "\",\"types\":[\"sales\"],\"areas\":[]}]", subscriptions());
        call(activity, "logout", "{}");
        assertTrue(server.registrations.isEmpty());
    }

    @Test public void aNotificationChoiceRegistersTheDeviceOnce() throws Exception {
        // The permission is granted beforehand, so "permission" answers at once without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = open();
        assertEquals("granted", call(activity, "permission", "{name:'notifications'}"));
        // Kitchen auto-print for station 'bar' adds printKitchen true and printAreas ["bar"] to
        // the subscription.
        call(activity, "printer", "{path:'/v1/config',method:'PUT',body:{mode:'phone',kitchenAuto:true,businessId:'" + BUSINESS
                + "',printers:[{id:'k',kind:'bluetooth',target:'" + PRINTER + "',width:80,roles:['kitchen'],stations:['bar']}]}}");
        call(activity, "notifications", "{kind:'prep',enabled:true,values:['bar'],businessId:'" + BUSINESS + "',sound:false}");
        call(activity, "notifications", GENERAL);
        JSONObject registration = server.registrations.values().iterator().next();
        assertEquals(2, registration.getInt("protocol"));
        assertEquals(32, registration.getString("token").length());
        assertEquals("[{\"businessId\":\"" + BUSINESS + "\",\"types\":[\"sales\"],\"areas\":[\"bar\"],"
                + "\"printTickets\":false,\"printKitchen\":true,\"printAreas\":[\"bar\"]}]", subscriptions());

        server.registrations.clear();
        // An unchanged choice is not sent again, but a new token forces a fresh registration,
        // which arrives asynchronously.
        call(activity, "session", "{}");
        assertTrue("the same choice is not sent twice", server.registrations.isEmpty());
        Robolectric.setupService(PushService.class).onNewToken("renewed");
        await(() -> !server.registrations.isEmpty());

        // Clearing the printers and disabling both kinds leaves empty types and areas, and the
        // print fields disappear.
        call(activity, "printer", "{path:'/v1/config',method:'PUT',body:{printers:[]}}");
        call(activity, "notifications", GENERAL.replace("enabled:true", "enabled:false"));
        call(activity, "notifications", "{kind:'prep',enabled:false,values:[],businessId:'" + BUSINESS + "',sound:false}");
        assertEquals("[{\"businessId\":\"" + BUSINESS + "\",\"types\":[],\"areas\":[]}]", subscriptions());
    }

    @Test public void asksForThePermissionOnce() throws Exception {
        MainActivity activity = open();
        assertEquals("default", call(activity, "notificationStatus", "{}"));
        // send returns the call id without waiting; the answer comes only after
        // onRequestPermissionsResult with code 1.
        int asked = send(activity, "permission", "{name:'notifications'}");
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", answer(activity, asked));
        // The dialog set the "asked" flag, so the status now reads "denied" rather than "default".
        assertEquals("denied", call(activity, "notificationStatus", "{}"));
    }

    @Test public void sendsATestNotification() throws Exception {
        MainActivity activity = open();
        call(activity, "notifications", GENERAL);
        assertTrue(((JSONObject) call(activity, "pushTest", "{businessId:'" + BUSINESS + "'}")).getBoolean("ok"));
        assertEquals(server.registrations.values().iterator().next().getString("token"), server.sent.get(0).getString("token"));
        // A business without notifications on this device gets this message.
        assertEquals("Activa las notificaciones de este negocio en este dispositivo.",
                assertThrows(Exception.class, () -> call(activity, "pushTest", "{businessId:'other'}")).getMessage());
    }

    @Test public void anAlertOpensItsBusiness() throws Exception {
        // The saved prep setting has sound false, which selects the silent prep channel.
        app.getSharedPreferences("native-notifications", 0).edit().putString(BUSINESS + ":prep", "{sound:false}").commit();
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(new RemoteMessage.Builder("a27").setMessageId("m1").addData("alert", "1")
                .addData("kind", "prep").addData("businessId", BUSINESS).addData("title", "Nueva comanda").build());
        // An alert without kind or business falls back to the general activity channel and an
        // empty link.
        service.onMessageReceived(new RemoteMessage.Builder("a27").setMessageId("m2").addData("alert", "1").build());

        // Each notification's id is its message id's hashCode.
        Notification prep = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("m1".hashCode());
        assertEquals("a27_prep_silent", prep.getChannelId());
        assertEquals("Nueva comanda", prep.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(prep.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The link carries the business and the kind as query parameters on the default origin's
        // "/app".
        assertEquals("https://app.example/app?pushBusiness=" + BUSINESS + "&pushKind=prep", open.getStringExtra("url"));

        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("m2".hashCode());
        assertEquals("a27_activity", notice.getChannelId());
        assertEquals("", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
