package com.a27.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;

/**
 * The start, not a test (its name keeps it out of mvn test): the stand-in shop server on this
 * machine, then MainActivity in Robolectric pointed at it, printing what it opened and served.
 * Run it with mvn test -Dtest=Start.
 */
public class Start extends ShopHarness {

    @Test public void start() throws Exception {
        MainActivity activity = open();
        System.out.println("Shop stand-in: " + server.origin());
        System.out.println("Opened: " + shadowOf(activity.web).getLastLoadedUrl());
        for (String path : new String[] {MainActivity.APP_SCRIPT, MainActivity.PRINTERS_MODULE}) {
            WebResourceResponse served = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, server.origin() + path);
            System.out.println("Served " + path + ": " + (served == null ? "as fetched" : served.getData().available() + " bytes, rewritten for Android"));
        }
    }
}
