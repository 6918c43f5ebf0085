/*
 * Tests PrinterEngine, both through the "printer" action and directly. The tests cover the exact
 * bytes of a ticket on a paired Bluetooth printer, a test print, the message for each config rule,
 * listing paired devices with a missing-permission case, and a refused connection that reports it
 * cannot have printed. Requests are JSON objects with path, method and body, such as /v1/config,
 * /v1/print and /v1/status. BLUETOOTH is one valid printer that AutoPrintTest also reuses.
 */
package com.a27.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class PrinterTest extends ShopHarness {
    /**
     * This printer uses 58 mm paper, one copy and only the ticket role; PRINTER is the paired
     * address from ShopHarness.
     */
    static final String BLUETOOTH = "{id:'p1',kind:'bluetooth',target:'" + PRINTER + "',width:58,copies:1,roles:['ticket']}";

    static String config(String... printers) {
        // For example, config(BLUETOOTH) gives
        // {path:'/v1/config',method:'PUT',body:{printers:[{id:'p1',…}]}}.
        return "{path:'/v1/config',method:'PUT',body:{printers:[" + String.join(",", printers) + "]}}";
    }

    @Test public void printsATicketOnAPairedBluetoothPrinter() throws Exception {
        BluetoothSocket socket = pairPrinter();
        MainActivity activity = open();
        call(activity, "printer", config(BLUETOOTH));
        JSONObject done = (JSONObject) call(activity, "printer", "{path:'/v1/print',method:'POST',body:{role:'ticket',doc:{lines:["
                + "{t:'text',text:'Tienda',align:'center',bold:true,big:true},{t:'hr'},{t:'row',left:'Café x2',right:'$90'},"
                + "{t:'text',text:'" + "a".repeat(40) + "'}]}}}");
        assertTrue(done.getBoolean("ok"));

        ByteArrayOutputStream ticket = new ByteArrayOutputStream();
        // The expected stream is built in the same order as the document's lines, so any change in
        // formatting or order fails the byte comparison.
        ticket.write(new byte[] {0x1B, 0x40});
        ticket.write(new byte[] {0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11});
        ticket.write("Tienda\n".getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[] {0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0});
        // 58 mm paper gives 32 columns, so the rule is 32 dashes.
        ticket.write(("-".repeat(32) + "\n").getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[] {0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0});
        // The accented letter is sent as one byte, so the row fills 32 columns: 4 + 3 + 22 + 3.
        ticket.write(new byte[] {'C', 'a', 'f', (byte) 0x82});
        ticket.write((" x2" + " ".repeat(22) + "$90\n").getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[] {0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0});
        // The 40-letter line wraps into 32 + 8.
        ticket.write(("a".repeat(32) + "\n" + "a".repeat(8) + "\n").getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[] {0x1B, 0x64, 4, 0x1D, 0x56, 0x42, 0});
        assertArrayEquals(ticket.toByteArray(), printed(socket));
    }

    @Test public void sendsATestPrint() throws Exception {
        BluetoothSocket socket = pairPrinter();
        JSONObject done = (JSONObject) call(open(), "printer", "{path:'/v1/test',method:'POST',body:{printer:" + BLUETOOTH + "}}");
        assertTrue(done.getBoolean("ok"));
        // A test print needs no saved config; the printer comes in the body.
        assertTrue(new String(printed(socket), StandardCharsets.US_ASCII).contains("Prueba de impresion Android"));
    }

    @Test public void refusesConfigsThatBreakTheRules() throws Exception {
        MainActivity activity = open();
        String[][] refused = {
            {"{id:'a',kind:'bluetooth',target:'nope',width:58}", "Dirección Bluetooth inválida."},
            {"{id:'a',kind:'network',target:'printer.local',width:58}", "Escribe una dirección IPv4 de tu red local."},
            {"{id:'a',kind:'network',target:'192.168.1.300',width:58}", "Dirección IP inválida."},
            {"{id:'a',kind:'network',target:'8.8.8.8',width:58}", "La impresora debe estar en tu red local privada."},
            {"{id:'a',kind:'network',target:'192.168.1.50',port:70000,width:58}", "Puerto inválido."},
            {"{id:'a',kind:'usb',target:'x',width:58}", "Tipo de impresora no compatible."},
            {"{id:'a',kind:'bluetooth',target:'" + PRINTER + "',width:70}", "Elige papel de 58 u 80 mm."},
            {"{id:'a',kind:'bluetooth',target:'" + PRINTER + "',width:80,copies:4}", "Máximo 3 copias."},
            {"{id:'a',kind:'bluetooth',target:'" + PRINTER + "',width:80,drawer:true}", "Configura el cajón en A27 para Windows."},
            {BLUETOOTH + "," + BLUETOOTH.replace("'ticket'", "'kitchen'"), "Esta impresora ya está agregada."},
            {BLUETOOTH + "," + BLUETOOTH.replace("p1", "p2"), "Esta impresora ya está configurada para ese uso."},
        };
        // The last two cases reuse one address: a different role under the same id counts as
        // already added, and a new id with the same role counts as a duplicate use.
        for (String[] one : refused)
            assertEquals(one[0], one[1], assertThrows(Exception.class, () -> call(activity, "printer", config(one[0]))).getMessage());
        // This is a valid network printer: a private 172.16 address, 80 mm paper, the maximum of 3
        // copies, and the kitchen role.
        String network = "{id:'n',kind:'network',target:'172.16.0.9',width:80,copies:3,roles:['kitchen']}";
        call(activity, "printer", config(BLUETOOTH, network));
        JSONObject status = (JSONObject) call(activity, "printer", "{path:'/v1/status'}");
        assertEquals(2, status.getInt("printers"));
        assertTrue(status.getBoolean("kitchen"));
        assertEquals("Para el cajón de dinero usa A27 para Windows.",
                assertThrows(Exception.class, () -> call(activity, "printer", "{path:'/v1/drawer',method:'POST'}")).getMessage());
    }

    @Test public void listsPairedPrintersOrSaysWhichPermissionIsMissing() throws Exception {
        pairPrinter();
        MainActivity activity = open();
        JSONObject system = (JSONObject) call(activity, "printer", "{path:'/v1/system'}");
        assertEquals("Térmica", system.getJSONArray("bluetooth").getJSONObject(0).getString("name"));
        assertEquals(PRINTER, system.getJSONArray("bluetooth").getJSONObject(0).getString("address"));

        // Making the device throw SecurityException turns /v1/system into the nearby-devices
        // permission message.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter().getRemoteDevice(PRINTER))
                .setShouldThrowSecurityExceptions(true);
        assertTrue(assertThrows(Exception.class, () -> call(activity, "printer", "{path:'/v1/system'}"))
                .getMessage().startsWith("Permite el acceso a dispositivos cercanos"));
    }

    @Test public void aFailedConnectionCannotHavePrinted() throws Exception {
        BluetoothSocket socket = pairPrinter();
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Printer off"));
        PrinterEngine engine = new PrinterEngine(app);
        // The engine is used directly so that the DeliveryException type and its fields can be
        // checked.
        engine.call(new JSONObject(config(BLUETOOTH)));
        PrinterEngine.DeliveryException failure = assertThrows(PrinterEngine.DeliveryException.class,
                () -> engine.call(new JSONObject("{path:'/v1/print',body:{printerId:'p1',doc:{lines:[{text:'x'}]}}}")));
        // The connection never opened, so mayHavePrinted is false and the original IOException
        // stays as the cause.
        assertFalse(failure.mayHavePrinted);
        assertEquals("Printer off", failure.getCause().getMessage());
    }
}
