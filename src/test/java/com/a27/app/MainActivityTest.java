/*
 * Tests MainActivity through its WebView: the start URL and settings, the scripts served by the
 * WebViewClient, back and minimize, links from new intents, the toast shown when the web script no
 * longer matches, saving a blob under Downloads, and the camera permission round trip. served
 * calls the installed client's shouldInterceptRequest directly and reads back the body, or returns
 * null when the WebView would fetch the URL itself. open, call, app and server come from
 * ShopHarness.
 */
package com.a27.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ShopHarness {

    private String served(MainActivity activity, String path) throws Exception {
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // The URL is built from server.origin(), which must match NativeApi.origin() for rewrite
        // to serve anything.
        WebResourceResponse response = client.shouldInterceptRequest(activity.web, server.origin() + path);
        if (response == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    @Test public void opensTheWebAppWithTheAndroidFunctions() throws Exception {
        MainActivity activity = open();
        assertEquals(server.origin() + "/app", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        // The refresh script was evaluated during open, when the activity resumed.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("a27AndroidRefreshPermissions()"));

        String app = served(activity, "/app.js");
        // The bridge comes first, and the page's push code now hands off to Android; it must sit
        // after a27NativeCall is defined and before a27AndroidBack.
        assertTrue(app.startsWith("// Joins the web app to Android."));
        int source = app.indexOf("if(window.a27Android)return androidPush('general',enabled,types);");
        assertTrue(source > app.indexOf("window.a27NativeCall"));
        assertTrue(app.indexOf("window.a27AndroidBack=") > source);
        assertTrue(served(activity, "/printers.js").contains("return window.a27MountAndroidPrinters(host,stations);"));
        // "/app" is not one of the two rewritten paths, so it is left to the WebView.
        assertNull(served(activity, "/app"));

        activity.onBackPressed();
        assertEquals("a27AndroidBack()", shadowOf(activity.web).getLastEvaluatedJavascript());
        // minimize answers true right away; the move to the back is queued on the UI thread.
        assertEquals(true, call(activity, "minimize", "{}"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A new intent with a "url" extra loads that link in place of the default "/app".
        activity.onNewIntent(new Intent().putExtra("url", server.origin() + "/app?pushBusiness=" + BUSINESS));
        assertEquals(server.origin() + "/app?pushBusiness=" + BUSINESS, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void showsWhenTheWebChanged() throws Exception {
        // Changing one arrow function in the served script makes WebAdapter reject it; rewrite
        // then toasts the message and serves nothing.
        server.appScript = shop.ShopServer.APP_SCRIPT.replace("const prepPushAvailable=()=>", "const prepPushAvailable=function()");
        MainActivity activity = open();
        assertNull(served(activity, "/app.js"));
        assertEquals("La web cambió. Actualiza el APK para conectar las funciones Android.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void savesAReceiptUnderDownloads() throws Exception {
        byte[] pdf = "%PDF-1.4 recibo".getBytes(StandardCharsets.US_ASCII);
        assertEquals("recibo-15.pdf", call(open(), "saveBlob",
                "{name:'recibo-15.pdf',type:'application/pdf',data:'" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "'}"));
        ContentResolver resolver = app.getContentResolver();
        // The first Downloads row supplies the id; an empty cursor gives -1, and opening that
        // fails the test.
        try (Cursor saved = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME}, null, null, null);
             InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.moveToFirst() ? saved.getLong(0) : -1))) {
            assertEquals("recibo-15.pdf", saved.getString(1));
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            in.transferTo(file);
            assertArrayEquals(pdf, file.toByteArray());
        }
    }

    @Test public void grantsThePageCameraOnceAndroidDoes() throws Exception {
        MainActivity activity = open();
        List<String> answers = new ArrayList<>();
        // This fake request records each grant or deny in order, so the final list shows the two
        // outcomes.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(server.origin()); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("granted " + resources[0]); }
            @Override public void deny() { answers.add("denied"); }
        };
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        // The app holds no CAMERA permission yet, so the page's request opens Android's dialog.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Code 2 is the CAMERA request code; a denial makes the held request deny.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // After the permission is granted, a new request is granted directly without a dialog.
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of("denied", "granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }
}
