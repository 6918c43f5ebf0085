/*
 * Runs the shop's web app in a WebView and connects it to Android. onCreate sets up the WebView
 * with three hooks: a client that swaps two scripts from the origin for rewritten copies, a chrome
 * client that sends camera requests to camera, and the activity itself exposed to JavaScript, so
 * that post runs page actions on a thread pool. An action's result or error always returns to the
 * page through answer, which runs a27NativeAnswer on the UI thread. The notification "permission"
 * action and camera requests that need a dialog keep their id or request in a field until
 * onRequestPermissionsResult finishes them.
 */
package com.a27.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop's web app in a WebView. Its main script and printers module are served rewritten by
 * WebAdapter, and the page's a27NativeCall(action, args) reaches post, answered through
 * a27NativeAnswer.
 */
public final class MainActivity extends Activity {
    /**
     * These are the only two paths that rewrite serves itself, and only when they are on
     * NativeApi's origin; every other URL gets null and the WebView fetches it normally.
     */
    static final String APP_SCRIPT = "/app.js", PRINTERS_MODULE = "/printers.js";
    /**
     * These are request codes passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int NOTIFICATIONS = 1, CAMERA = 2;
    // Marks an action whose answer comes later, from onRequestPermissionsResult.
    private static final Object LATER = new Object();

    /**
     * A cached pool gives each page call a thread, so a slow server or printer call does not hold
     * up the others; onDestroy shuts it down.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    WebView web;
    /**
     * Holds the id of the page call waiting for the notification permission dialog; only the
     * latest id is kept.
     */
    private int notificationCall;
    /**
     * Holds the WebView camera request while Android's CAMERA dialog is open; it is cleared as
     * soon as the result arrives.
     */
    private PermissionRequest cameraRequest;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // post is the class's only @JavascriptInterface method, so the page can reach only
        // a27Native.post.
        web.addJavascriptInterface(this, "a27Native");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // shouldInterceptRequest runs off the UI thread, so the blocking fetch inside
                // rewrite is allowed here.
                return rewrite(url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                camera(request);
            }
        });
        setContentView(web);
        PrinterService.reconcile(this);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the link that reopened the
        // activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String url = intent.getStringExtra("url");
        // A missing or empty "url" extra falls back to origin + "/app"; a notification link such
        // as origin + "/app?pushBusiness=…" loads as given.
        web.loadUrl(url == null || url.isEmpty() ? NativeApi.origin() + "/app" : url);
    }

    @Override protected void onResume() {
        super.onResume();
        // The guard makes this a no-op until the page defines the function; on each resume the
        // page gets a chance to read permission state again.
        web.evaluateJavascript("window.a27AndroidRefreshPermissions&&a27AndroidRefreshPermissions()", null);
    }

    @Override public void onBackPressed() {
        // Back is left entirely to the page; super is not called, so the activity never finishes
        // on its own here.
        web.evaluateJavascript("a27AndroidBack()", null);
    }

    @Override protected void onDestroy() {
        work.shutdown();
        web.destroy();
        super.onDestroy();
    }

    /** The main script and the printers module, fetched with the session and rewritten; null lets the WebView fetch the rest. */
    private WebResourceResponse rewrite(String url) {
        String path = Uri.parse(url).getPath();
        // The negations bind as "off-origin, or neither path"; for example origin + "/app" has
        // path "/app" and returns null.
        if (!url.startsWith(NativeApi.origin()) || !APP_SCRIPT.equals(path) && !PRINTERS_MODULE.equals(path)) return null;
        try {
            String source = NativeApi.fetch(url, null);
            // app.js gets the bridge.js asset text passed into WebAdapter.app; printers.js is
            // rewritten without it.
            String script = APP_SCRIPT.equals(path) ? WebAdapter.app(source, bridge()) : WebAdapter.printers(source);
            return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        } catch (IllegalStateException changed) {
            runOnUiThread(() -> Toast.makeText(this, changed.getMessage(), Toast.LENGTH_LONG).show());
        } catch (Exception offline) {
            // The WebView fetches the file itself and shows its own error.
        }
        return null;
    }

    private String bridge() throws Exception {
        // bridge.js is read again from assets on every app.js request.
        try (InputStream in = getAssets().open("bridge.js")) {
            return NativeApi.read(in);
        }
    }

    /** Called by the page's a27NativeCall; the action runs off the main thread. */
    @JavascriptInterface public void post(int id, String action, String args) {
        // post returns at once and the action runs on the pool, away from the WebView's JavaScript
        // thread.
        work.execute(() -> {
            try {
                Object value = run(id, action, new JSONObject(args));
                // LATER means onRequestPermissionsResult will answer this id.
                if (value != LATER) answer(id, null, value);
            } catch (Exception failure) {
                // An exception without a message falls back to toString, so the error sent to the
                // page is never null.
                answer(id, failure.getMessage() == null ? failure.toString() : failure.getMessage(), null);
            }
        });
    }

    private Object run(int id, String action, JSONObject args) throws Exception {
        switch (action) {
            case "minimize":
                runOnUiThread(() -> moveTaskToBack(true));
                return true;
            case "session":
                // syncToken takes false here and true on logout; PushTest shows that logout
                // removes the server registration.
                PushService.syncToken(this, false);
                PrinterService.reconcile(this);
                return true;
            case "logout":
                PushService.syncToken(this, true);
                return true;
            case "notificationStatus":
                return notificationStatus();
            case "permission":
                String status = notificationStatus();
                // If already granted, the answer comes at once; below API 33 there is no runtime
                // notification permission, so any other status answers "denied" without a dialog.
                if (status.equals("granted") || Build.VERSION.SDK_INT < 33) return status.equals("granted") ? "granted" : "denied";
                // The id is stored before the dialog opens, because the result arrives on another
                // call path.
                notificationCall = id;
                runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS));
                return LATER;
            case "notifications":
                getSharedPreferences("native-notifications", MODE_PRIVATE).edit()
                        .putString(args.getString("businessId") + ":" + args.getString("kind"), args.toString()).commit();
                PushService.syncToken(this, false);
                return true;
            case "pushTest":
                return NativeApi.call("/test", args);
            case "printer":
                Object result = new PrinterEngine(this).call(args);
                // The print subscription rests on the saved config.
                if (args.optString("path").equals("/v1/config") && args.optString("method").equals("PUT")) {
                    PrinterService.reconcile(this);
                    PushService.syncToken(this, false);
                }
                return result;
            case "printerRetry":
                PrinterService.retry(this);
                return true;
            case "saveBlob":
                return save(args.getString("name"), args.optString("type"), Base64.decode(args.getString("data"), Base64.DEFAULT));
            default:
                // An unknown action goes through post's catch and reaches the page as an error
                // answer.
                throw new Exception("Acción no disponible: " + action);
        }
    }

    private void answer(int id, String error, Object value) {
        // The script looks like a27NativeAnswer.apply(null,[7,null,"granted"]); JSONArray quotes
        // and escapes strings, and JSONObject.NULL keeps all three positions.
        String script = "a27NativeAnswer.apply(null," + new JSONArray().put(id)
                .put(error == null ? JSONObject.NULL : error).put(value == null ? JSONObject.NULL : value) + ")";
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    private String notificationStatus() {
        // "granted" needs the app's notifications turned on, and from API 33 also the
        // POST_NOTIFICATIONS permission.
        if (getSystemService(NotificationManager.class).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) return "granted";
        // Once the dialog has been shown, the "asked" flag makes the status "denied" rather than
        // "default".
        return getSharedPreferences("native-push", MODE_PRIVATE).getBoolean("asked", false) ? "denied" : "default";
    }

    /** The page's camera: video capture is granted once Android's CAMERA permission is. */
    private void camera(PermissionRequest request) {
        // A request without video capture is denied; when it includes video capture, only video
        // capture is granted, even if more was asked.
        if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) { request.deny(); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            return;
        }
        cameraRequest = request;
        requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // An empty results array, as from a cancelled dialog, counts as not granted.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == NOTIFICATIONS) {
            // "asked" is recorded whatever the outcome, which turns a later non-granted status
            // into "denied".
            getSharedPreferences("native-push", MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            answer(notificationCall, null, granted ? "granted" : "denied");
        } else if (code == CAMERA && cameraRequest != null) {
            PermissionRequest request = cameraRequest;
            cameraRequest = null;
            // On grant, calling camera again passes the permission check and grants video capture.
            if (granted) camera(request); else request.deny();
        }
    }

    /** A file from the page, saved under Downloads with its name. */
    private String save(String name, String type, byte[] data) throws Exception {
        OutputStream out;
        // From API 29 the file is inserted through MediaStore's Downloads collection; older
        // versions write straight into the public Downloads folder.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, type);
            out = getContentResolver().openOutputStream(getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values));
        } else {
            out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name));
        }
        // try-with-resources closes the stream from either branch once the bytes are written.
        try (OutputStream file = out) {
            file.write(data);
        }
        // The page gets back the name it asked for.
        return name;
    }
}
