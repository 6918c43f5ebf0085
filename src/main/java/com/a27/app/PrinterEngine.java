/*
 * Turns JSON requests into thermal-printer actions. call dispatches on the request path to read or
 * save the printer configuration kept in SharedPreferences, to list bonded Bluetooth devices, or
 * to print. For a print, call picks a printer from the saved list and checks it with validate.
 * encode renders the document's lines to command bytes, and each copy goes through send, which
 * lets only one delivery run at a time across all instances. Network printers are reached over a
 * TCP socket and Bluetooth printers over an RFCOMM socket. A delivery failure surfaces as
 * DeliveryException, whose flag tells whether paper may already have come out.
 */
package com.a27.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrinterEngine {

    /**
     * Wraps each delivery failure from sendNow and from call's copy loop in a fixed user-facing
     * message, keeping the original exception as the cause.
     */
    static final class DeliveryException extends IOException {

        /**
         * True once a connection was opened or an earlier copy went out, so the bytes may have
         * reached the printer; false means nothing could have been sent.
         */
        final boolean mayHavePrinted;

        DeliveryException(boolean mayHave, Exception cause) {
            super("No pudimos confirmar la impresión.", cause);
            mayHavePrinted = mayHave;
        }
    }

    private final Context context;

    PrinterEngine(Context context) {
        this.context = context;
    }

    /**
     * Parses the saved configuration. When none is saved yet, the built-in default gives an empty
     * printer list with all automatic options off. A corrupt saved string makes this throw
     * JSONException.
     */
    JSONObject config() throws JSONException {
        return new JSONObject(
            context.getSharedPreferences("android-printers", Context.MODE_PRIVATE)
                .getString("config", "{\"printers\":[],\"defaults\":{},\"autoPrint\":false,\"kitchenAuto\":false,\"drawerOnCash\":false}")
        );
    }

    /**
     * Checks one printer entry and throws a user-facing message at the first rule it breaks.
     * Bluetooth targets must be a valid MAC address. Network targets must be dotted IPv4 in a
     * private range, with a port from 1 to 65535 that defaults to 9100. The port is not checked
     * for Bluetooth.
     */
    static void validate(JSONObject printer) throws Exception {
        String kind = printer.optString("kind");
        String target = printer.optString("target");
        if (kind.equals("bluetooth")) {
            if (!BluetoothAdapter.checkBluetoothAddress(target))
                throw new Exception("Dirección Bluetooth inválida.");
        } else if (kind.equals("network")) {
            if (!target.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
                throw new Exception("Escribe una dirección IPv4 de tu red local.");

            String[] parts = target.split("\\.");
            int first = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);
            for (String part : parts) {
                if (Integer.parseInt(part) > 255)
                    throw new Exception("Dirección IP inválida.");
            }
            boolean privateNetwork = first == 10
                || first == 192 && second == 168
                || first == 172 && second >= 16 && second <= 31;
            if (!privateNetwork)
                throw new Exception("La impresora debe estar en tu red local privada.");
            if (printer.optInt("port", 9100) < 1 || printer.optInt("port", 9100) > 65535)
                throw new Exception("Puerto inválido.");
        } else throw new Exception("Tipo de impresora no compatible.");
        // optInt defaults to 0 here, so an entry with no width fails; only 58 and 80 mm are
        // accepted.
        if (printer.optInt("width") != 58 && printer.optInt("width") != 80)
            throw new Exception("Elige papel de 58 u 80 mm.");
        // Copies default to 1 when absent, giving a range of 1 to 3 that call's copy loop relies
        // on.
        if (printer.optInt("copies", 1) < 1 || printer.optInt("copies", 1) > 3)
            throw new Exception("Máximo 3 copias.");
        // A drawer flag set to true is refused outright rather than ignored.
        if (printer.optBoolean("drawer"))
            throw new Exception("Configura el cajón en A27 para Windows.");
    }

    /**
     * Validates each entry, then enforces two uniqueness rules across the list: ids must differ,
     * and one physical address may hold each role only once.
     */
    static void validateConfig(JSONArray printers) throws Exception {
        java.util.Set<String> roleKeys = new java.util.HashSet<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (int i = 0; i < printers.length(); i++) {
            JSONObject printer = printers.getJSONObject(i);
            validate(printer);
            // getString throws when an entry lacks an id, so an id is required as well as unique.
            if (!keys.add(printer.getString("id")))
                throw new Exception("Esta impresora ya está agregada.");
            // The address key ignores letter case and outer spaces in the target, so such variants
            // count as one device. The port is part of the key, so one IP on two ports counts as
            // two printers. Two entries at one address with roles ticket and kitchen pass, but two
            // that both have ticket fail.
            String address = printer.optString("kind") + ":"
                + printer.optString("target").trim().toLowerCase(java.util.Locale.ROOT) + ":"
                + printer.optInt("port", 9100);
            JSONArray roles = printer.optJSONArray("roles");
            for (int role = 0; roles != null && role < roles.length(); role++) {
                if (!roleKeys.add(address + ":" + roles.getString(role)))
                    throw new Exception("Esta impresora ya está configurada para ese uso.");
            }
        }
    }

    /**
     * Routes a request by its path field. method defaults to GET and matters only for /v1/config.
     * The stored configuration is parsed up front for every path, so a corrupt saved string fails
     * every request.
     */
    Object call(JSONObject request) throws Exception {
        String path = request.optString("path");
        String method = request.optString("method", "GET");
        JSONObject body = request.optJSONObject("body");
        JSONObject cfg = config();
        JSONArray list = cfg.getJSONArray("printers");
        if (path.equals("/v1/status")) {
            JSONObject out = new JSONObject();
            out.put("version", "6.0.0 Android");
            out.put("printers", list.length());
            out.put("ticket", hasRole(list, "ticket"));
            out.put("kitchen", hasRole(list, "kitchen"));
            out.put("autoPrint", cfg.optBoolean("autoPrint"));
            out.put("kitchenAuto", cfg.optBoolean("kitchenAuto"));
            // Always reported as false, matching the value forced onto every saved configuration.
            out.put("drawerOnCash", false);
            out.put("config", cfg);
            // Both values come from the print-queue preferences, defaulting to an empty message
            // and 0 when nothing has been recorded.
            out.put("error", context.getSharedPreferences("print-queue", Context.MODE_PRIVATE).getString("error", ""));
            out.put("lastSuccess", context.getSharedPreferences("print-queue", Context.MODE_PRIVATE).getLong("lastSuccess", 0));
            return out;
        }
        if (path.equals("/v1/config")) {
            if (method.equals("PUT")) {
                // A PUT with no body or with more than 12 printers is refused before any entry is
                // checked. A body with no printers array throws JSONException.
                if (body == null || body.getJSONArray("printers").length() > 12) throw new Exception("Revisa tus impresoras.");
                validateConfig(body.getJSONArray("printers"));
                body.put("drawerOnCash", false);
                // apply writes asynchronously. The same body object is returned, now carrying
                // drawerOnCash false.
                context.getSharedPreferences("android-printers", Context.MODE_PRIVATE).edit().putString("config", body.toString()).apply();
                return body;
            }
            return cfg;
        }
        if (path.equals("/v1/system")) {
            JSONArray bluetooth = new JSONArray();
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            try {
                // A missing or disabled adapter yields an empty list instead of an error.
                if (adapter != null && adapter.isEnabled()) {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        // Devices without a name are listed under their address, so every row has
                        // a label.
                        bluetooth.put(new JSONObject().put("address", device.getAddress()).put("name", device.getName() == null ? device.getAddress() : device.getName()));
                    }
                }
            } catch (SecurityException permission) {
                // Reading bonded devices can throw SecurityException without the nearby-devices
                // permission; that case becomes an instruction for the user.
                throw new Exception("Permite el acceso a dispositivos cercanos en los ajustes de Android para ver tus impresoras Bluetooth.");
            }
            // printers and serial are always empty on this path.
            return new JSONObject().put("bluetooth", bluetooth).put("printers", new JSONArray()).put("serial", new JSONArray());
        }
        if (path.equals("/v1/drawer")) throw new Exception("Para el cajón de dinero usa A27 para Windows.");
        if (path.equals("/v1/test")) {
            JSONObject one = body.getJSONObject("printer");
            validate(one);
            // Prints a fixed sample document once, ignoring the copies setting, on the printer
            // described in the request rather than on a saved one.
            send(one, encode(new JSONObject("{\"lines\":[{\"t\":\"text\",\"text\":\"A27 Negocios\",\"align\":\"center\",\"bold\":true},{\"t\":\"text\",\"text\":\"Prueba de impresion Android\",\"align\":\"center\"},{\"t\":\"hr\"},{\"t\":\"text\",\"text\":\"Si puedes leer esto, la conexion funciona.\"}]}"), one));
            return new JSONObject().put("ok", true);
        }
        if (!path.equals("/v1/print")) throw new Exception("Acción de impresora no disponible.");
        if (body == null) throw new Exception("Falta el documento.");
        // role defaults to ticket and is used only when no printerId is given.
        String role = body.optString("role", "ticket");
        String printerId = body.optString("printerId");
        JSONObject selected = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject one = list.getJSONObject(i);
            // Without a printerId, the first saved printer holding the role wins. With one, the
            // match is by id alone, and the role is not checked.
            if (printerId.isEmpty() ? hasRole(new JSONArray().put(one), role) : printerId.equals(one.optString("id")))
                { selected = one; break; }
        }
        if (selected == null) throw new Exception("Agrega una impresora para " + (role.equals("kitchen") ? "comandas" : "tickets") + " en Equipo de caja.");
        // Saved entries are checked again before use, so an entry that breaks a rule is never
        // printed to.
        validate(selected);
        // Encoded once and reused for every copy.
        byte[] data = encode(body.getJSONObject("doc"), selected);
        int sentCopies = 0;
        try {
            for (int i = 0; i < selected.optInt("copies", 1); i++) {
                send(selected, data);
                sentCopies++;
            }
        } catch (DeliveryException exception) {
            // If a later copy fails after at least one went out, the failure is rewrapped with
            // mayHavePrinted true. For example, with 3 copies, success on the first and a refused
            // connection on the second gives true, even though the second copy never connected.
            throw sentCopies > 0 ? new DeliveryException(true, exception) : exception;
        }
        return new JSONObject().put("ok", true);
    }

    /**
     * True if any printer in the array lists the role; entries without a roles array are skipped.
     * call also uses it on a one-element array to test a single printer.
     */
    private static boolean hasRole(JSONArray printers, String role) throws JSONException {
        for (int i = 0; i < printers.length(); i++) {
            JSONArray roles = printers.getJSONObject(i).optJSONArray("roles");
            for (int j = 0; roles != null && j < roles.length(); j++)
                if (role.equals(roles.optString(j))) return true;
        }
        return false;
    }

    /**
     * Each line gets three formatting commands whose last bytes come from its align, bold and big
     * fields. Its text is then wrapped to the column count and encoded as IBM437. Types hr and row
     * build their own text; any other type prints its text field. The job starts with a reset
     * sequence and ends with a feed, plus a cut command unless cut is false.
     */
    static byte[] encode(JSONObject doc, JSONObject printer) throws Exception {
        JSONArray lines = doc.getJSONArray("lines");
        if (lines.length() > 3000) throw new Exception("Documento demasiado largo.");
        // 80 mm paper gives 48 columns and any other width 32; big lines get half of that, 24 or
        // 16.
        int width = printer.optInt("width", 58) == 80 ? 48 : 32;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1B, 0x40});
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            out.write(new byte[] {
                0x1B, 0x61, (byte) (line.optString("align").equals("center") ? 1 : 0),
                0x1B, 0x45, (byte) (line.optBoolean("bold") ? 1 : 0),
                0x1D, 0x21, (byte) (line.optBoolean("big") ? 0x11 : 0)
            });
            String text = line.optString("text");
            int currentWidth = line.optBoolean("big") ? width / 2 : width;
            // A rule line fills the current width with hyphens, for example 32 of them on 58 mm
            // paper.
            if (line.optString("t").equals("hr")) text = String.join("", java.util.Collections.nCopies(currentWidth, "-"));
            if (line.optString("t").equals("row")) {
                String left = line.optString("left");
                String right = line.optString("right");
                // Pads between the two sides to push right to the edge: Total (5 chars) and $12.00
                // (6 chars) on 32 columns get 21 spaces. With no room left, right moves to its own
                // line.
                int gap = currentWidth - left.length() - right.length();
                text = gap > 0
                    ? left + String.join("", java.util.Collections.nCopies(gap, " ")) + right
                    : left + "\n" + right;
            }
            text = text.replaceAll("", "");
            // Limit -1 keeps trailing empty strings, so a trailing newline still prints a blank
            // line.
            for (String part : text.split("\n", -1)) {
                String rest = part;
                // Hard-wraps every currentWidth characters without regard to words, so a
                // 70-character part on 32 columns prints as 32, 32 and 6.
                while (rest.length() > currentWidth) {
                    // getBytes with a Charset replaces characters missing from IBM437 with the
                    // charset's replacement byte instead of failing.
                    out.write(rest.substring(0, currentWidth).getBytes(Charset.forName("IBM437")));
                    out.write(10);
                    rest = rest.substring(currentWidth);
                }
                out.write(rest.getBytes(Charset.forName("IBM437")));
                out.write(10);
            }
        }
        out.write(new byte[] {0x1B, 0x64, 4});
        // cut defaults to true, so only an explicit false skips the cut.
        if (printer.optBoolean("cut", true)) out.write(new byte[] {0x1D, 0x56, 0x42, 0});
        return out.toByteArray();
    }

    /**
     * A single lock on the class means only one delivery runs at a time in the process, even
     * across separate PrinterEngine instances, so copies and jobs never overlap.
     */
    private void send(JSONObject printer, byte[] data) throws Exception {
        synchronized (PrinterEngine.class) {
            sendNow(printer, data);
        }
    }

    /**
     * Delivers the bytes over TCP or Bluetooth. It turns any Exception, including the size and
     * Bluetooth-off checks, into a DeliveryException that records whether a connection had been
     * made.
     */
    private void sendNow(JSONObject printer, byte[] data) throws Exception {
        boolean mayHavePrinted = false;
        try {
            // Caps a job at 256 KiB before any connection is tried, so this failure always reports
            // mayHavePrinted false.
            if (data.length > 262144) throw new Exception("Documento demasiado grande.");
            if (printer.getString("kind").equals("network")) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(printer.getString("target"), printer.optInt("port", 9100)), 7000);
                    socket.setSoTimeout(7000);
                    // Set before writing, because a failure partway through the write may still
                    // have printed part of the job.
                    mayHavePrinted = true;
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                }
                return;
            }
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new Exception("Enciende Bluetooth en Android.");
            // Creating the socket does not connect. connect below may block, which is why a
            // deadline is armed first.
            BluetoothSocket socket = adapter.getRemoteDevice(printer.getString("target"))
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            try {
                // The 12-second deadline covers both connect and write, since it is cancelled only
                // in the finally block.
                ScheduledExecutorService deadline = Executors.newSingleThreadScheduledExecutor();
                // Closing the socket aborts a connection attempt that hangs.
                ScheduledFuture<?> close = deadline.schedule(() -> {
                    try { socket.close(); } catch (Exception ignored) { }
                }, 12, TimeUnit.SECONDS);
                boolean connected = false;
                try {
                    socket.connect();
                    connected = true;
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                } finally {
                    // Only a completed connect counts as possibly printed; a failure during
                    // connect leaves the flag false.
                    mayHavePrinted = connected;
                    close.cancel(false);
                    // shutdown ends the executor's thread, so no thread lingers after each job.
                    deadline.shutdown();
                }
            } catch (Throwable problem) {
                try {
                    // Closes on any failure, even if the deadline already closed the socket. A
                    // close error is attached to the original failure rather than replacing it.
                    socket.close();
                } catch (Throwable closing) {
                    problem.addSuppressed(closing);
                }
                throw problem;
            }
            // The success path closes the socket after the flush.
            socket.close();
            return;
        } catch (Exception exception) {
            // The original exception, such as the Bluetooth-off message, survives only as the
            // cause.
            throw new DeliveryException(mayHavePrinted, exception);
        }
    }
}
