/*
 * Drives PrinterPreferenceBridge and PrintDebugBridge the way the page does, posting bridge
 * messages and checking their replies. It also checks the bytes that the BluetoothPrinter shadow
 * captured for the printer at Device.PRINTERS, parsed back into rows and cuts by Printout. Setting
 * serve again empties that printer's buffer, so each received call sees only the job that ran
 * after it. A test that prints more than once calls serve between jobs for this reason. The
 * helpers call and print number the messages and split each reply from any event sent alongside
 * it.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BluetoothPrinter;
import standin.BluetoothPrinter.Printout;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class PrinterPreferenceBridgeTest {
    private static final String PRINTER = Device.PRINTERS;
    private final Device device = new Device();
    /**
     * Holds the data of every bridge message whose callbackId isn't the one just sent, such as
     * pdfProgress events; it accumulates over the whole test.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private int callbackId;

    @Before
    public void start() {
        device.start();
    }

    /** Posts a call to a plugin as the page does; returns the reply's data, keeping any events. */
    private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        // The pre-increment gives each call its own id, starting at 1, so the reply to this call
        // can be told apart from events.
        String id = String.valueOf(++callbackId);
        JSONObject reply = null;
        for (String sent : device.post(Device.message(id, plugin, method, options))) {
            JSONObject message = new JSONObject(sent);
            if (message.getString("callbackId").equals(id)) reply = message;
            else events.add(message.getJSONObject("data"));
        }
        // Null means no message came back with this id; otherwise it returns only the reply's data
        // object.
        return reply == null ? null : reply.optJSONObject("data");
    }

    private JSONObject print(String method, JSONObject options) throws Exception {
        // Every print goes to the served printer, since the address is added to the caller's
        // options.
        return call("PrinterPreferenceBridge", method, options.put("address", PRINTER));
    }

    /**
     * Builds an all-black PNG of the given size as base64, so every dot that the image covers
     * prints black and margins show up as white.
     */
    private static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String receipt() throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("examples/receipt.pdf")));
    }

    @Test
    public void syncDefaultPrinterStoresEachFieldWithDefaults() throws Exception {
        // Only some fields are sent; the remaining preferences must come back as the bridge's
        // defaults.
        call("PrinterPreferenceBridge", "syncDefaultPrinter", new JSONObject().put("name", "Bar").put("address", PRINTER)
            .put("dpi", 300).put("cutMode", "none").put("marginLeft", 4).put("copies", 3).put("squeezeImages", true));

        SharedPreferences sp = device.activity.getSharedPreferences("posbox_printer", Context.MODE_PRIVATE);
        assertEquals("Bar", sp.getString("printer_name", null));
        assertEquals(PRINTER, sp.getString("printer_address", null));
        assertEquals(300, sp.getInt("printer_dpi", 0));
        assertEquals("none", sp.getString("cut_mode", null));
        assertEquals(4, sp.getInt("margin_left", 0));
        assertEquals(3, sp.getInt("copies", 0));
        assertTrue(sp.getBoolean("squeeze_images", false));
        assertEquals("3inch", sp.getString("paper_size", null));
        assertEquals("threshold-127", sp.getString("image_mode", null));
        assertEquals(5, sp.getInt("density", 0));
        assertEquals(3, sp.getInt("speed", 0));
        assertEquals(2, sp.getInt("lines_above", 0));
        assertEquals(2, sp.getInt("lines_below", 0));
        assertEquals(2, sp.getInt("margin_right", 0));
        // The fallback is -1 here, so a stored 0 can't be confused with a key that is missing.
        assertEquals(0, sp.getInt("margin_top", -1));
        assertEquals(0, sp.getInt("margin_bottom", -1));
        assertEquals(0, sp.getInt("paper_length", -1));
    }

    @Test
    public void printImageScalesToContentWidthAndCutsOnce() throws Exception {
        JSONObject reply = print("printImage", new JSONObject().put("base64", png(100, 50)));

        assertTrue(reply.getBoolean("success"));
        Printout p = new Printout(BluetoothPrinter.received(PRINTER));
        // With no paperSize or dpi given, the 3inch default at 203 dpi gives 576 dots.
        assertEquals(576, p.width);
        // 2 mm margins are 15 dots each side, leaving 546 dots, so 50/100 of that high.
        assertEquals(273, p.rasterRows());
        assertFalse(p.black(14, 0));
        // Black starts at dot 15 and ends at 560, which is 15 + 546 - 1, so the right margin is
        // also 15 dots.
        assertTrue(p.black(15, 0));
        assertTrue(p.black(560, 0));
        assertFalse(p.black(561, 0));
        assertEquals(1, p.cuts.size());
    }

    @Test
    public void marginsPlaceTheImageAndPaperLengthCropsIt() throws Exception {
        print("printImage", new JSONObject().put("base64", png(100, 200))
            .put("marginLeft", 5).put("marginTop", 3).put("paperLength", 30));

        Printout p = new Printout(BluetoothPrinter.received(PRINTER));
        // 30 mm at 203 dpi is 239 rows; the top margin of 3 mm is 23 white rows, the left of 5 mm 39 dots.
        assertEquals(239, p.rasterRows());
        // Rows 0 to 22 are the white top margin; the image starts at row 23.
        assertFalse(p.black(100, 22));
        assertTrue(p.black(100, 23));
        // Dots 0 to 38 are the left margin, so black starts at dot 39.
        assertFalse(p.black(38, 100));
        assertTrue(p.black(39, 100));
        // The image is taller than the paper, so it still covers the last row, 238, where
        // paperLength cuts it off.
        assertTrue(p.black(100, 238));
    }

    @Test
    public void eachCopyIsFollowedByItsCutUnlessCutsAreOff() throws Exception {
        print("printImage", new JSONObject().put("base64", png(40, 10)).put("copies", 2).put("cutMode", "full"));
        Printout full = new Printout(BluetoothPrinter.received(PRINTER));
        assertEquals(2, full.cuts.size());
        // A 40x10 image scaled to 546 dots wide is 136.5 rows high, kept as 136, and each of the 2
        // copies prints it.
        assertEquals(2 * 136, full.rasterRows());

        for (String mode : new String[] {"off", "none"}) {
            BluetoothPrinter.serve(PRINTER);
            print("printImage", new JSONObject().put("base64", png(40, 10)).put("cutMode", mode).put("linesBelow", 3));
            byte[] sent = BluetoothPrinter.received(PRINTER);
            assertEquals(0, new Printout(sent).cuts.size());
            // With cutting off, the job still ends with a feed of exactly linesBelow lines.
            assertArrayEquals(new byte[] {0x1B, 'd', 3}, Arrays.copyOfRange(sent, sent.length - 3, sent.length));
        }
    }

    @Test
    public void printedWidthFollowsPaperSizeAndDpi() throws Exception {
        // Each row gives paperSize, dpi and the expected width in dots; an unknown size falls back
        // to the 3inch width.
        Object[][] cases = {{"2inch", 203, 384}, {"3inch", 203, 576}, {"4inch", 203, 832}, {"other", 203, 576},
            {"2inch", 300, 576}, {"3inch", 300, 832}, {"4inch", 300, 1216}};
        for (Object[] c : cases) {
            BluetoothPrinter.serve(PRINTER);
            print("printPdf", new JSONObject().put("base64", receipt()).put("pages", new JSONArray().put(1))
                .put("paperSize", c[0]).put("dpi", c[1]).put("cutMode", "off").put("linesBelow", 0));
            assertEquals(c[0] + " at " + c[1], c[2], new Printout(BluetoothPrinter.received(PRINTER)).width);
        }
    }

    @Test
    public void printPdfPrintsTheChosenPagesWithProgress() throws Exception {
        // With cuts off and no lines below, nothing is appended between pages, so whole jobs can
        // be compared byte for byte.
        JSONObject all = new JSONObject().put("base64", receipt()).put("cutMode", "off").put("linesBelow", 0);
        print("printPdf", all);
        byte[] both = BluetoothPrinter.received(PRINTER);
        BluetoothPrinter.serve(PRINTER);
        print("printPdf", new JSONObject(all.toString()).put("pages", new JSONArray().put(1)));
        byte[] first = BluetoothPrinter.received(PRINTER);
        BluetoothPrinter.serve(PRINTER);
        call("PrinterPreferenceBridge", "addListener", new JSONObject().put("eventName", "pdfProgress"));
        // Page 5 is not in the document, so only page 2 prints, twice.
        JSONObject reply = print("printPdf", new JSONObject(all.toString())
            .put("pages", new JSONArray().put(2).put(5)).put("copies", 2));
        byte[] second = BluetoothPrinter.received(PRINTER);

        assertTrue(reply.getBoolean("success"));
        // Two copies of one page, so the first half of the bytes must repeat exactly as the second
        // half.
        byte[] secondOnce = Arrays.copyOf(second, second.length / 2);
        assertArrayEquals(second, concat(secondOnce, secondOnce));
        // Printing every page must match page 1's job followed by one copy of page 2.
        assertArrayEquals(both, concat(first, secondOnce));
        // One pdfProgress event per copy; page and totalPages count only the pages that printed.
        assertEquals(2, events.size());
        assertEquals("{\"page\":1,\"totalPages\":1,\"copy\":2,\"totalCopies\":2}", events.get(1).toString());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    @Test
    public void failuresComeBackAsErrorReplies() throws Exception {
        // The bridge replies that it could not decode this payload as an image.
        JSONObject badImage = print("printImage", new JSONObject().put("base64", "bm90IGFuIGltYWdl"));
        assertFalse(badImage.getBoolean("success"));
        assertEquals("Failed to decode image", badImage.getString("error"));

        JSONObject printerOff = call("PrinterPreferenceBridge", "printImage",
            new JSONObject().put("address", "66:55:44:33:22:11").put("base64", png(10, 10)));
        assertFalse(printerOff.getBoolean("success"));
        assertTrue(printerOff.getString("error").startsWith("read failed"));

        // A PNG sent as a PDF must fail.
        JSONObject notPdf = print("printPdf", new JSONObject().put("base64", png(10, 10)));
        assertFalse(notPdf.getBoolean("success"));
        assertTrue(notPdf.has("error"));
        // None of the three failures wrote anything to the served printer.
        assertEquals(0, BluetoothPrinter.received(PRINTER).length);
    }

    @Test
    public void debugLogIsReadAndCleared() throws Exception {
        device.activity.getSharedPreferences("posbox_printer", Context.MODE_PRIVATE)
            .edit().putString("debug_log", "12:00:00 Job queued\n").commit();

        assertEquals("12:00:00 Job queued\n", call("PrintDebugBridge", "getDebugLog", new JSONObject()).getString("log"));
        call("PrintDebugBridge", "clearDebugLog", new JSONObject());
        assertEquals("", call("PrintDebugBridge", "getDebugLog", new JSONObject()).getString("log"));
    }
}
