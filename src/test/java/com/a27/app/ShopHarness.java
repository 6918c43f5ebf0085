/*
 * Base class for Robolectric tests. Before each test it starts a shop server on the loopback
 * address, sets the a27.origin system property to that server's origin, and stores a session
 * cookie for it in the WebView cookie store; after each test it stops the server. Tests open
 * MainActivity and drive the bridge through send and answer, which number each call and wait for
 * the matching answer script in the WebView. await polls a condition while draining the main
 * looper, so work posted from other threads gets to run. pairPrinter and printed fake a bonded
 * Bluetooth printer and read what reached its socket.
 */
package com.a27.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

/** The stand-in shop server, signed in as the WebView would be, and the page's way into the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopHarness {
    static final String BUSINESS = "0b6f3c1e-2d4a-4c8e-9f10-a1b2c3d4e5f6";
    static final String PRINTER = "00:11:22:AA:BB:CC";
    private static final String ANSWER = "a27NativeAnswer.apply(null,";

    ShopServer server;
    Application app;
    /**
     * Per-instance counter of bridge calls; send pre-increments it, so the first id is 1 and each
     * later call gets the next number.
     */
    private int calls;

    @Before public void startShop() throws Exception {
        server = new ShopServer();
        System.setProperty("a27.origin", server.origin());
        // The cookie must be stored before any API request, because the server refuses API paths
        // without a known a27_session cookie.
        CookieManager.getInstance().setCookie(server.origin(), server.signIn());
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stopShop() {
        server.stop();
    }

    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a bridge action as the page's a27NativeCall does and waits for its answer. */
    Object call(MainActivity activity, String action, String args) throws Exception {
        return answer(activity, send(activity, action, args));
    }

    int send(MainActivity activity, String action, String args) {
        // The same id goes to post and back to the caller, and answer matches on it.
        activity.post(++calls, action, args);
        return calls;
    }

    Object answer(MainActivity activity, int id) throws Exception {
        String[] script = new String[1];
        // Only the last evaluated script is checked, so if another script runs after the answer,
        // the wait never sees it and times out. For id 3 this waits for a script starting
        // "a27NativeAnswer.apply(null,[3,".
        await(() -> (script[0] = shadowOf(activity.web).getLastEvaluatedJavascript()) != null
                && script[0].startsWith(ANSWER + "[" + id + ","));
        // Stripping the prefix and the final ")" leaves the JSON array [id, error, result]. For
        // example, "a27NativeAnswer.apply(null,[3,null,true])" gives [3,null,true], and true is
        // returned; a non-null error is thrown instead.
        JSONArray answer = new JSONArray(script[0].substring(ANSWER.length(), script[0].length() - 1));
        if (!answer.isNull(1)) throw new Exception(answer.getString(1));
        return answer.get(2);
    }

    /** Waits for check, running meanwhile what other threads hand to the main thread. */
    static void await(Callable<Boolean> check) throws Exception {
        // Times out after 20 seconds, checking every 10 ms. The check runs first, so a condition
        // that is already true returns without idling the looper.
        for (long end = System.currentTimeMillis() + 20000; !check.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            // Runs the tasks queued on the main looper, which is where answers posted from other
            // threads land.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Bluetooth on, with the printer paired; its socket is the one the engine will get. */
    BluetoothSocket pairPrinter() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("Térmica");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What the printer has received so far. */
    static byte[] printed(BluetoothSocket socket) throws Exception {
        // Reads only the bytes available at this moment; anything written later is not included.
        byte[] bytes = new byte[shadowOf(socket).getOutputStreamSink().available()];
        shadowOf(socket).getOutputStreamSink().read(bytes);
        return bytes;
    }
}
