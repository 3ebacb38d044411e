/*
 * JS-facing plugin that stores printer settings and prints base64 images or PDFs to a Bluetooth
 * printer. syncDefaultPrinter copies settings into the "posbox_printer" preferences. printImage
 * and printPdf each work out paper width and margins in dots, draw the content onto a white
 * paper-wide bitmap, optionally crop it to a paper length, turn it into printer bytes with
 * BitmapToEscPos and send them over an RFCOMM socket with fixed pauses. calcPaperDots and
 * sendChunked are helpers shared by that flow. Every print call resolves with a success flag
 * instead of rejecting, and finally blocks release the socket and other resources.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.Base64;

import app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice.BitmapToEscPos;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Bridge para sincronizar a preferência de impressora do WebView com
 * SharedPreferences nativas e imprimir imagens e PDFs via Bluetooth.
 */
@CapacitorPlugin(name = "PrinterPreferenceBridge")
public class PrinterPreferenceBridge extends Plugin {

    /**
     * Copies every printer setting from the call into the preferences, each falling back to its
     * default when JS omits it; nothing is validated, so negative copies or unusual dpi values are
     * stored as given.
     */
    @PluginMethod
    public void syncDefaultPrinter(PluginCall call) {
        String name = call.getString("name", "");
        String address = call.getString("address", "");
        String paperSize = call.getString("paperSize", "3inch");
        int dpi = call.getInt("dpi", 203);
        String imageMode = call.getString("imageMode", "threshold-127");
        // Boolean.TRUE.equals turns a null Boolean into false instead of failing on unboxing.
        boolean squeezeImages = Boolean.TRUE.equals(call.getBoolean("squeezeImages", false));
        int density = call.getInt("density", 5);
        int speed = call.getInt("speed", 3);
        // This default is "full", while both print methods default cutMode to "auto", so a call
        // that omits it behaves differently in each.
        String cutMode = call.getString("cutMode", "full");
        int linesAbove = call.getInt("linesAbove", 2);
        int linesBelow = call.getInt("linesBelow", 2);
        int marginLeft = call.getInt("marginLeft", 2);
        int marginRight = call.getInt("marginRight", 2);
        int marginTop = call.getInt("marginTop", 0);
        int marginBottom = call.getInt("marginBottom", 0);
        int copies = call.getInt("copies", 1);
        int paperLength = call.getInt("paperLength", 0);

        SharedPreferences sp = getContext().getSharedPreferences(
            "posbox_printer", Context.MODE_PRIVATE
        );
        sp.edit()
            .putString("printer_name", name)
            .putString("printer_address", address)
            .putString("paper_size", paperSize)
            .putInt("printer_dpi", dpi)
            .putString("image_mode", imageMode)
            .putBoolean("squeeze_images", squeezeImages)
            .putInt("density", density)
            .putInt("speed", speed)
            .putString("cut_mode", cutMode)
            .putInt("lines_above", linesAbove)
            .putInt("lines_below", linesBelow)
            .putInt("margin_left", marginLeft)
            .putInt("margin_right", marginRight)
            .putInt("margin_top", marginTop)
            .putInt("margin_bottom", marginBottom)
            .putInt("copies", copies)
            .putInt("paper_length", paperLength)
            .commit(); // synchronous so config is guaranteed saved before JS proceeds
        call.resolve();
    }

    /**
     * RFCOMM service UUID used by both print methods to open the printer socket.
     */
    private static final java.util.UUID SPP_UUID =
            java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Gives the raster width in dots: any size other than "4inch" or "2inch", unknown strings
     * included, is treated as 3 inch, and dpi of 300 or more picks the wider table. For example
     * "3inch" at 203 gives 576, "4inch" at 300 gives 1216, and 250 dpi still uses the narrow
     * table.
     */
    private int calcPaperDots(String paperSize, int dpi) {
        boolean is4 = "4inch".equals(paperSize);
        boolean is2 = "2inch".equals(paperSize);
        if (dpi >= 300) {
            return is4 ? 1216 : is2 ? 576 : 832;
        }
        return is4 ? 832 : is2 ? 384 : 576;
    }

    /**
     * Envia em blocos de 8 KB com uma pausa de 50 ms entre eles.
     */
    private void sendChunked(OutputStream out, byte[] data) throws Exception {
        // Every chunk, the last one included, is flushed and followed by the pause: 20000 bytes go
        // out as 8192, 8192 and 3616 with 150 ms of sleep in total. An empty array writes nothing.
        final int CHUNK = 8192;
        final long DELAY_MS = 50;
        int offset = 0;
        while (offset < data.length) {
            int len = Math.min(CHUNK, data.length - offset);
            out.write(data, offset, len);
            out.flush();
            Thread.sleep(DELAY_MS);
            offset += len;
        }
    }

    /**
     * Decodes one image, fits it to the content width, pads the margins, converts the whole page
     * once and sends it copies times on a new socket.
     */
    @PluginMethod
    public void printImage(PluginCall call) {
        String address   = call.getString("address", "");
        String base64    = call.getString("base64", "");
        String imageMode = call.getString("imageMode", "threshold-127");
        String paperSize = call.getString("paperSize", "3inch");
        int dpi          = call.getInt("dpi", 203);
        boolean squeeze  = Boolean.TRUE.equals(call.getBoolean("squeezeImages", false));
        int marginLeftMm   = call.getInt("marginLeft",   2);
        int marginRightMm  = call.getInt("marginRight",  2);
        int marginTopMm    = call.getInt("marginTop",    0);
        int marginBottomMm = call.getInt("marginBottom", 0);
        int copies         = call.getInt("copies", 1);
        int paperLengthMm  = call.getInt("paperLength", 0);
        String cutMode     = call.getString("cutMode", "auto");
        int linesBelow     = call.getInt("linesBelow", 2);

        BluetoothSocket socket = null;
        try {
            int paperDots  = calcPaperDots(paperSize, dpi);
            // Millimetres become dots as mm * dpi / 25.4, truncated: 2 mm at 203 dpi is 406 / 25.4
            // = 15.98, so 15 dots, leaving 576 - 30 = 546 dots of content on 3 inch paper.
            int marginLeft   = (int)(marginLeftMm   * dpi / 25.4);
            int marginRight  = (int)(marginRightMm  * dpi / 25.4);
            int marginTop    = (int)(marginTopMm    * dpi / 25.4);
            int marginBottom = (int)(marginBottomMm * dpi / 25.4);
            int contentWidth = paperDots - marginLeft - marginRight;
            // When margins leave fewer than 10 dots, the content takes the full paper width, while
            // the margins are still used as draw offsets below.
            if (contentWidth < 10) contentWidth = paperDots;

            byte[] imgBytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap original = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            // decodeByteArray returns null for data it cannot read; turning that into an exception
            // gives the caller an error message.
            if (original == null) throw new Exception("Failed to decode image");

            // Keeps the aspect ratio: a 1000x1500 image fitted to 546 dots wide becomes 819 dots
            // tall.
            int scaledH = (int)(contentWidth * ((float)original.getHeight() / original.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(original, contentWidth, scaledH, true);
            // createScaledBitmap can return the source itself when the size is unchanged, so only
            // a distinct original is recycled.
            if (scaled != original) original.recycle();

            // The canvas spans the full paper width and adds the top and bottom margins to the
            // height; white fill makes the margins print blank.
            Bitmap output = Bitmap.createBitmap(paperDots, scaledH + marginTop + marginBottom, Bitmap.Config.ARGB_8888);
            output.eraseColor(Color.WHITE);
            new android.graphics.Canvas(output).drawBitmap(scaled, marginLeft, marginTop, null);
            scaled.recycle();

            // Crop below paper length (mm) if configured
            if (paperLengthMm > 0) {
                // The cap includes the margins: 100 mm at 203 dpi allows 799 dots, and rows below
                // that are dropped.
                int maxHeightDots = (int)(paperLengthMm * dpi / 25.4);
                if (output.getHeight() > maxHeightDots) {
                    Bitmap cropped = Bitmap.createBitmap(output, 0, 0, output.getWidth(), maxHeightDots);
                    output.recycle();
                    output = cropped;
                }
            }

            // The whole page becomes one byte array before any connection is made, so a conversion
            // failure ends the call without touching Bluetooth.
            byte[] escpos = BitmapToEscPos.convert(output, paperDots, imageMode, squeeze, "off", 0, dpi);
            // Built once and reused for every copy; an empty result means no cut is sent.
            byte[] cutCmd = BitmapToEscPos.cutBytes(cutMode, linesBelow, dpi);
            output.recycle();

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled because an active scan slows RFCOMM connections.
            if (adapter != null) adapter.cancelDiscovery();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            OutputStream out = socket.getOutputStream();
            // Each copy sends the full image, waits 400 ms, then sends the cut and waits 600 ms;
            // copies of zero or less sends nothing but still connects and waits.
            for (int c = 0; c < copies; c++) {
                sendChunked(out, escpos);
                out.flush();
                Thread.sleep(400);
                // Send cut command for every copy.
                if (cutCmd.length > 0) {
                    out.write(cutCmd);
                    out.flush();
                    // Pause after the cut before the next command.
                    Thread.sleep(600);
                    android.util.Log.i("PrinterBridge", "printImage cut sent mode=" + cutMode + " bytes=" + cutCmd.length + " copy=" + (c+1) + "/" + copies);
                }
            }
            // Final drain delay before closing the connection
            out.flush();
            // finally closes the socket straight after this wait, so this wait is all that
            // separates the last write from the close.
            Thread.sleep(2500);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Throwable t) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("error", t.getMessage() != null ? t.getMessage() : t.toString());
            call.resolve(ret);
        } finally {
            // Close errors are dropped so they cannot replace the result already resolved.
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    @PluginMethod
    public void printPdf(PluginCall call) {
        String address   = call.getString("address", "");
        String base64    = call.getString("base64", "");
        String imageMode = call.getString("imageMode", "threshold-127");
        String paperSize = call.getString("paperSize", "3inch");
        int dpi          = call.getInt("dpi", 203);
        boolean squeeze  = Boolean.TRUE.equals(call.getBoolean("squeezeImages", false));
        int marginLeftMm   = call.getInt("marginLeft",   2);
        int marginRightMm  = call.getInt("marginRight",  2);
        int marginTopMm    = call.getInt("marginTop",    0);
        int marginBottomMm = call.getInt("marginBottom", 0);
        int copies         = call.getInt("copies", 1);
        int paperLengthMm  = call.getInt("paperLength", 0);
        String cutMode     = call.getString("cutMode", "auto");
        int linesBelow     = call.getInt("linesBelow", 2);
        JSArray pagesArr = call.getArray("pages", null);
        // 0-based page indexes to print; null prints every page
        final java.util.HashSet<Integer> pageFilter;
        if (pagesArr != null && pagesArr.length() > 0) {
            java.util.HashSet<Integer> s = new java.util.HashSet<>();
            // JS page numbers are 1-based and stored 0-based, so [2, 4] becomes {1, 3}. If any
            // entry cannot be read, the filter becomes null and every page prints; duplicates
            // collapse and numbers outside the document never match.
            try { for (int i=0;i<pagesArr.length();i++) s.add(pagesArr.getInt(i)-1); } catch (Exception ignored) { s = null; }
            pageFilter = s;
        } else pageFilter = null;


        BluetoothSocket socket = null;
        PdfRenderer renderer = null;
        java.io.File tempFile = null;
        try {
            int paperDots  = calcPaperDots(paperSize, dpi);
            int marginLeft   = (int)(marginLeftMm   * dpi / 25.4);
            int marginRight  = (int)(marginRightMm  * dpi / 25.4);
            int marginTop    = (int)(marginTopMm    * dpi / 25.4);
            int marginBottom = (int)(marginBottomMm * dpi / 25.4);
            int contentWidth = paperDots - marginLeft - marginRight;
            if (contentWidth < 10) contentWidth = paperDots;

            byte[] pdfBytes = Base64.decode(base64, Base64.DEFAULT);
            java.io.File cacheDir = getContext().getCacheDir();
            // PdfRenderer needs a seekable file descriptor, so the decoded bytes go to a cache
            // file named with the current time, which finally deletes.
            String fileName = "print_temp_" + System.currentTimeMillis() + ".pdf";
            tempFile = new java.io.File(cacheDir, fileName);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile);
            fos.write(pdfBytes);
            fos.close();

            android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.open(
                tempFile, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            // If the renderer cannot be built, the descriptor is closed here because renderer
            // stays null and finally skips it; once built, closing the renderer releases it.
            try { renderer = new PdfRenderer(pfd); } catch (Exception e) { pfd.close(); throw e; }
            int pageCount = renderer.getPageCount();

            // The PDF is opened before connecting, so a malformed file fails without touching
            // Bluetooth.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) adapter.cancelDiscovery();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            // Use ONE continuous output stream for the whole job.
            OutputStream out = socket.getOutputStream();
            android.util.Log.i("PrinterBridge", "printPdf start pages=" + pageCount + " copies=" + copies);

            // Count pages that pass the filter (for progress reporting)
            int totalPagesToPrint = 0;
            // Counted in advance so progress events can report a total: filter {1, 3} on a
            // five-page file gives 2.
            for (int p = 0; p < pageCount; p++) {
                if (pageFilter == null || pageFilter.contains(p)) totalPagesToPrint++;
            }
            int pageOrdinal = 0; // 1-based index over pages actually printed

            for (int i = 0; i < pageCount; i++) {
                if (pageFilter != null && !pageFilter.contains(i)) continue;
                pageOrdinal++;
                // PdfRenderer allows one open page at a time, so each page is closed right after
                // rendering, before the next openPage.
                PdfRenderer.Page page = renderer.openPage(i);
                int bmpH = (int)(contentWidth * ((float)page.getHeight() / page.getWidth()));
                Bitmap bmp = Bitmap.createBitmap(contentWidth, bmpH, Bitmap.Config.ARGB_8888);
                // Filled white first so any area the page leaves unpainted is white rather than
                // transparent.
                bmp.eraseColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                page.close();

                Bitmap output = Bitmap.createBitmap(paperDots, bmpH + marginTop + marginBottom, Bitmap.Config.ARGB_8888);
                output.eraseColor(Color.WHITE);
                new android.graphics.Canvas(output).drawBitmap(bmp, marginLeft, marginTop, null);
                bmp.recycle();

                if (paperLengthMm > 0) {
                    int maxHeightDots = (int)(paperLengthMm * dpi / 25.4);
                    if (output.getHeight() > maxHeightDots) {
                        Bitmap cropped = Bitmap.createBitmap(output, 0, 0, output.getWidth(), maxHeightDots);
                        output.recycle();
                        output = cropped;
                    }
                }

                // Cut applied AFTER each copy of the page
                byte[] cutCmd = BitmapToEscPos.cutBytes(cutMode, linesBelow, dpi);

                for (int c = 0; c < copies; c++) {
                    // Notify JS of progress
                    try {
                        JSObject ev = new JSObject();
                        ev.put("page", pageOrdinal);
                        ev.put("totalPages", totalPagesToPrint);
                        ev.put("copy", c + 1);
                        ev.put("totalCopies", copies);
                        notifyListeners("pdfProgress", ev);
                    } catch (Throwable ignored) {}
                    // Writes straight into the socket instead of building a full byte array as
                    // printImage does; the returned band count is only logged.
                    int totalBands = BitmapToEscPos.streamRasterBands(out, output, paperDots, imageMode, squeeze, 128, 25);
                    out.flush();
                    Thread.sleep(400);
                    if (cutCmd.length > 0) {
                        out.write(cutCmd);
                        out.flush();
                        Thread.sleep(600);
                        android.util.Log.i("PrinterBridge", "printPdf cut sent page=" + (i+1) + "/" + pageCount + " copy=" + (c+1) + "/" + copies + " mode=" + cutMode + " bytes=" + cutCmd.length);
                    }
                    android.util.Log.i("PrinterBridge", "printPdf page=" + (i+1) + "/" + pageCount + " copy=" + (c+1) + "/" + copies + " streamed bands=" + totalBands);
                }
                output.recycle();
            }
            // The final wait is shorter than the 2500 ms in printImage before finally closes the
            // socket.
            out.flush();
            android.util.Log.i("PrinterBridge", "printPdf end-of-job drain 1200ms");
            // Final drain delay before closing the connection
            Thread.sleep(1200);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Throwable t) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("error", t.getMessage() != null ? t.getMessage() : t.toString());
            call.resolve(ret);
        } finally {
            // Releases the socket, then the renderer and its descriptor, then deletes the
            // temporary PDF, each only if it was created.
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            if (tempFile != null) tempFile.delete();
        }
    }
}
