package com.a27.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ShopHarness {

    private String served(MainActivity activity, String path) throws Exception {
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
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
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("a27AndroidRefreshPermissions()"));

        String app = served(activity, "/app.js");
        assertTrue(app.startsWith("// Joins the web app to Android."));
        int source = app.indexOf("if(window.a27Android)return androidPush('general',enabled,types);");
        assertTrue(source > app.indexOf("window.a27NativeCall"));
        assertTrue(app.indexOf("window.a27AndroidBack=") > source);
        assertTrue(served(activity, "/printers.js").contains("return window.a27MountAndroidPrinters(host,stations);"));
        assertNull(served(activity, "/app"));

        activity.onBackPressed();
        assertEquals("a27AndroidBack()", shadowOf(activity.web).getLastEvaluatedJavascript());
        assertEquals(true, call(activity, "minimize", "{}"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity.onNewIntent(new Intent().putExtra("url", server.origin() + "/app?pushBusiness=" + BUSINESS));
        assertEquals(server.origin() + "/app?pushBusiness=" + BUSINESS, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void showsWhenTheWebChanged() throws Exception {
        server.appScript = shop.ShopServer.APP_SCRIPT.replace("const prepPushAvailable=()=>", "const prepPushAvailable=function()");
        MainActivity activity = open();
        assertNull(served(activity, "/app.js"));
        assertEquals("La web cambió. Actualiza el APK para conectar las funciones Android.", ShadowToast.getTextOfLatestToast());
    }
}
