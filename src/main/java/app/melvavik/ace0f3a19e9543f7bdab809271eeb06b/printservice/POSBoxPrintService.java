/*
 * An Android print service that sends each queued PDF print job to a Bluetooth printer. On the
 * main thread, onPrintJobQueued drops quick retries of the same document, works out a paper size
 * from the job's media and copies the document to a cache file, then hands it to a worker thread.
 * The worker, handlePrintJob, reads settings from the "posbox_printer" preferences, connects an
 * RFCOMM socket to the stored address, and renders each page to a bitmap as wide as the paper in
 * printer dots. It streams each copy through BitmapToEscPos, then posts complete or fail back to
 * the main looper. Cancellation reaches the worker through the shared cancelledJobs set, and every
 * step is written to a preference-backed debug log.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

public class POSBoxPrintService extends PrintService {
    private static final String TAG = "POSBoxPrintService";
    /**
     * Standard Bluetooth Serial Port Profile UUID, used for both RFCOMM socket creations below.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Jobs cancelled while their worker runs; a PrintJob equals any other of the same job id. */
    private final java.util.Set<PrintJob> cancelledJobs = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Synchronized because both the main thread and worker threads call it, and each call reads,
     * prepends to and rewrites the same preference string. Only the first 2000 characters of the
     * old log are kept, so the stored log stays at about 2000 characters plus the newest entry.
     */
    private synchronized void appendLog(String msg) {
        android.content.SharedPreferences prefs = getSharedPreferences("posbox_printer", MODE_PRIVATE);
        String existing = prefs.getString("debug_log", "");
        String ts = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date());
        String newEntry = ts + " " + msg + "\n";
        // Newest entries first; older history is capped at 2000 characters
        String combined = existing.length() > 2000
                ? (newEntry + existing.substring(0, 2000))
                : (newEntry + existing);
        prefs.edit().putString("debug_log", combined).apply();
        Log.d(TAG, msg);
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new POSBoxDiscoverySession(this);
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob printJob) {
        // Recording the job lets the worker stop at its next copy boundary, because the worker has
        // no other signal once cancel() is called.
        cancelledJobs.add(printJob);
        printJob.cancel();
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        long now = System.currentTimeMillis();
        android.content.SharedPreferences p = getSharedPreferences("posbox_printer", MODE_PRIVATE);
        String jobName = printJob.getInfo().getLabel();
        String lastName = p.getString("last_job_name", "");
        long lastTs = p.getLong("last_job_ts", 0);
        // Drop spooler retries of the same document within 10 seconds
        if (now - lastTs < 10000 && jobName != null && jobName.equals(lastName)) {
            appendLog("Cooldown active for same doc, cancelling spooler retry");
            try { printJob.cancel(); } catch (Throwable ignored) {}
            return;
        }
        p.edit().putLong("last_job_ts", now).putString("last_job_name", jobName != null ? jobName : "").apply();

        try {
            printJob.start();
            appendLog("Job queued, extracting document on main thread");

            android.print.PrintAttributes attrs = printJob.getInfo().getAttributes();
            android.print.PrintAttributes.MediaSize ms =
                attrs != null ? attrs.getMediaSize() : null;
            // With no media size the width defaults to 3000 mils, which maps to "3inch". A height
            // of 0 gives a paper length of 0, and 0 means no crop.
            int wMils = ms != null ? ms.getWidthMils() : 3000;
            int hMils = ms != null ? ms.getHeightMils() : 0;
            // Width buckets in mils: 3500 and above is "4inch", 2500 and below is "2inch", and
            // anything between is "3inch".
            String detectedPaperSize = wMils >= 3500 ? "4inch" : wMils <= 2500 ? "2inch" : "3inch";
            // Only media shorter than 11500 mils sets a crop length, converted to millimetres:
            // 8000 mils × 0.0254 = 203 mm. Taller media gives 0, so pages are not cropped.
            int detectedPaperLengthMm = hMils < 11500 ?
                    (int) (hMils * 0.0254) : 0;

            android.os.ParcelFileDescriptor incomingFd = printJob.getDocument().getData();
            if (incomingFd == null) {
                appendLog("ERROR: No document data from spooler");
                printJob.fail("No document data");
                return;
            }

            // Copy the spooler data to a local file so it stays readable on the worker thread
            File tempFile = File.createTempFile("print_", ".pdf", getCacheDir());
            try (FileInputStream fis = new FileInputStream(incomingFd.getFileDescriptor());
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = fis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }
            incomingFd.close();

            // The worker thread owns this descriptor from here on. handlePrintJob closes it
            // directly or through the PdfRenderer.
            ParcelFileDescriptor docFd =
                    ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            appendLog("Document fd obtained on main thread (" + tempFile.length() + " bytes)");

            // The temp file is deleted only after handlePrintJob returns, on both success and
            // failure paths, and by then its finally block has closed the descriptor.
            new Thread(() -> {
                try {
                    handlePrintJob(printJob, docFd, detectedPaperSize, detectedPaperLengthMm);
                } finally {
                    tempFile.delete();
                }
            }).start();
        } catch (Throwable t) {
            // Covers failures in start(), the temp-file copy and opening the descriptor. In these
            // cases no worker thread runs, so the job is failed here on the main thread.
            appendLog("ERROR: Start failed: " + t.getMessage());
            try {
                printJob.fail(t.getMessage());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Both helpers post to the main looper because the worker thread must not call PrintJob state
     * methods itself. An exception from complete() or fail() is logged rather than thrown.
     */
    private void completeJobOnMainThread(PrintJob job) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try { job.complete(); } catch (Throwable t) { appendLog("ERROR completing job: " + t.getMessage()); }
        });
    }

    private void failJobOnMainThread(PrintJob job, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try { job.fail(msg); } catch (Throwable t) { appendLog("ERROR failing job: " + t.getMessage()); }
        });
    }

    /**
     * Runs on the worker thread. Every outcome ends in exactly one of three ways:
     * completeJobOnMainThread, failJobOnMainThread, or an early return when the job is cancelled.
     * The finally block always releases the socket, the stream and the document descriptor.
     */
    private void handlePrintJob(PrintJob printJob, ParcelFileDescriptor documentFd,
                                String paperSize, int paperLengthMm) {
        BluetoothSocket socket = null;
        OutputStream out = null;
        PdfRenderer renderer = null;
        try {
            android.content.SharedPreferences sp = getSharedPreferences("posbox_printer", MODE_PRIVATE);
            String address = sp.getString("printer_address", null);
            int dpi = sp.getInt("printer_dpi", 203);
            String imageMode = sp.getString("image_mode", "threshold-127");
            boolean squeezeImages = sp.getBoolean("squeeze_images", false);
            int marginLeftMm = sp.getInt("margin_left", 2);
            int marginRightMm = sp.getInt("margin_right", 2);
            int marginTopMm = sp.getInt("margin_top", 0);
            int marginBottomMm = sp.getInt("margin_bottom", 0);
            int copies = sp.getInt("copies", 1);
            String cutMode = sp.getString("cut_mode", "auto");

            // Paper width in dots. At 300 dpi and above: 4inch gives 1216, 2inch keeps 576, and
            // 3inch gives 832. Below 300 dpi: 4inch gives 832, 2inch gives 384, and 3inch keeps
            // 576.
            int paperWidthDots = 576;
            if (dpi >= 300) {
                if ("4inch".equals(paperSize)) {
                    paperWidthDots = 1216;
                } else if (!"2inch".equals(paperSize)) {
                    paperWidthDots = 832;
                }
            } else {
                if ("4inch".equals(paperSize)) {
                    paperWidthDots = 832;
                } else if ("2inch".equals(paperSize)) {
                    paperWidthDots = 384;
                }
            }
            // The int product is divided by 25.4 and truncated. For example, 2 mm at 203 dpi is
            // 406 / 25.4 = 15.98, which becomes 15 dots, so 576 − 15 − 15 leaves a content width
            // of 546.
            int marginLeftDots = (int) (marginLeftMm * dpi / 25.4);
            int marginRightDots = (int) (marginRightMm * dpi / 25.4);
            int marginTopDots = (int) (marginTopMm * dpi / 25.4);
            int marginBottomDots = (int) (marginBottomMm * dpi / 25.4);
            int contentWidth = paperWidthDots - marginLeftDots - marginRightDots;
            // If the margins leave less than 10 dots, the page is rendered at the full paper width
            // instead.
            if (contentWidth < 10) contentWidth = paperWidthDots;

            appendLog("Address=" + address + " paperSize=" + paperSize + " dpi=" + dpi +
                " imageMode=" + imageMode + " squeeze=" + squeezeImages +
                " margins=" + marginLeftMm + "/" + marginRightMm + "/" + marginTopMm + "/" + marginBottomMm +
                " copies=" + copies + " paperLength=" + paperLengthMm);

            if (address == null || address.isEmpty()) {
                appendLog("ERROR: No default printer configured in POSBOX");
                failJobOnMainThread(printJob, "No default printer configured");
                return;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                appendLog("ERROR: Bluetooth not available");
                failJobOnMainThread(printJob, "Bluetooth not available");
                return;
            }
            appendLog("BluetoothAdapter obtained");

            // The runtime permission check applies only on Android 12 (API 31) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                appendLog("ERROR: BLUETOOTH_CONNECT permission denied");
                failJobOnMainThread(printJob, "Bluetooth permission not granted");
                return;
            }
            appendLog("BT permission OK");

            // PdfRenderer takes ownership of documentFd, so closing the renderer in the finally
            // block also closes the descriptor; without a renderer, the finally block closes it.
            renderer = new PdfRenderer(documentFd);
            int pageCount = renderer.getPageCount();
            appendLog("Document fd obtained, " + pageCount + " pages");

            BluetoothDevice device = adapter.getRemoteDevice(address);
            // A throwaway socket is created and closed, and any error from that is ignored. The
            // code then waits 300 ms before creating the socket that is actually used.
            try { BluetoothSocket old = device.createRfcommSocketToServiceRecord(SPP_UUID); old.close(); } catch (Exception ignored) {}
            Thread.sleep(300);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            appendLog("Connecting to " + address + "...");
            // Discovery is cancelled before connecting because an active scan slows RFCOMM
            // connections.
            adapter.cancelDiscovery();
            // Closes the socket if connect() has not returned within 10 seconds
            final BluetoothSocket watchdogTarget = socket;
            Thread socketWatchdog = new Thread(() -> {
                try {
                    Thread.sleep(10000);
                    watchdogTarget.close();
                } catch (Exception ignored) {}
            });
            socketWatchdog.setDaemon(true);
            socketWatchdog.start();
            // If connect() returns in time, interrupt() wakes the watchdog, whose
            // InterruptedException is swallowed, so the socket is left open. If connect() is still
            // blocked after 10 s, the watchdog closes the socket, connect() throws, and the outer
            // catch fails the job.
            socket.connect();
            socketWatchdog.interrupt();
            out = socket.getOutputStream();
            appendLog("Connected! Rendering " + pageCount + " pages");

            for (int page = 0; page < pageCount; page++) {
                PdfRenderer.Page pdfPage = renderer.openPage(page);
                float ratio = (float) pdfPage.getHeight() / pdfPage.getWidth();
                // The bitmap height keeps the page's aspect ratio. A 612×792 page at a content
                // width of 546 gives a ratio of 1.294 and a height of 706.
                int bmpH = (int) (contentWidth * ratio);
                Bitmap bmp = Bitmap.createBitmap(contentWidth, bmpH, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                pdfPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                pdfPage.close();

                // The rendered page is placed on a full-width white canvas, offset by the left and
                // top margins. The bottom margin adds blank rows below the page.
                Bitmap full = Bitmap.createBitmap(
                        paperWidthDots,
                        bmpH + marginTopDots + marginBottomDots,
                        Bitmap.Config.ARGB_8888);
                full.eraseColor(Color.WHITE);
                Canvas c = new Canvas(full);
                c.drawBitmap(bmp, marginLeftDots, marginTopDots, null);
                bmp.recycle();

                // Crop to the selected paper length, if any
                if (paperLengthMm > 0) {
                    // For example, 203 mm at 203 dpi is 41209 / 25.4, which truncates to 1622
                    // rows. Anything beyond that is cut off.
                    int maxH = (int) (paperLengthMm * dpi / 25.4);
                    if (full.getHeight() > maxH) {
                        Bitmap cropped = Bitmap.createBitmap(full, 0, 0, full.getWidth(), maxH);
                        full.recycle();
                        full = cropped;
                    }
                }

                // Recomputed for each page from the cut mode, the "lines_below" setting (default
                // 2) and the dpi. An empty array means no cut is sent.
                byte[] cutBytes = BitmapToEscPos.cutBytes(cutMode,
                        sp.getInt("lines_below", 2),
                        dpi);

                appendLog("Page " + page + " rendered, height=" + full.getHeight() + ", copies=" + copies);

                for (int copy = 0; copy < copies; copy++) {
                    // Cancellation is checked only before each copy, so a copy already streaming
                    // finishes first. Returning here skips complete and fail, because the job was
                    // already cancelled.
                    if (cancelledJobs.contains(printJob)) { appendLog("Job cancelled, stopping"); return; }
                    // Each copy re-sends the whole bitmap, followed by a fixed pause. When cut
                    // bytes exist, they are sent after the pause with a further wait.
                    int totalBands = BitmapToEscPos.streamRasterBands(out, full, paperWidthDots, imageMode, squeezeImages, 128, 25);
                    out.flush();
                    Thread.sleep(400);
                    if (cutBytes.length > 0) {
                        out.write(cutBytes);
                        out.flush();
                        Thread.sleep(600);
                        appendLog("Page " + page + " cut sent (mode=" + cutMode + ", " + cutBytes.length + " bytes)");
                    }
                    appendLog("Page " + page + " copy " + (copy + 1) + "/" + copies + " sent (" + totalBands + " bands)");
                }
                full.recycle();
            }

            out.flush();
            appendLog("end-of-job drain 1200ms");
            // The wait runs before the job is reported complete and before the finally block
            // closes the stream and socket.
            Thread.sleep(1200);
            completeJobOnMainThread(printJob);
            appendLog("COMPLETE - job finished successfully");

        } catch (Throwable t) {
            // Every Throwable is caught, including InterruptedException from the sleeps. An
            // exception without a message falls back to toString() for the log and the failure
            // reason.
            String msg = t.getMessage() != null ? t.getMessage() : t.toString();
            appendLog("ERROR: " + msg);
            failJobOnMainThread(printJob, msg);
        } finally {
            if (out != null) { try { out.close(); } catch (Exception ignored) {} }
            if (socket != null) { try { socket.close(); } catch (Exception ignored) {} }
            // If the renderer was never created, because of an earlier return or an exception, the
            // descriptor is closed directly instead.
            if (renderer != null) { try { renderer.close(); } catch (Exception ignored) {} }
            else { try { documentFd.close(); } catch (Exception ignored) {} }
            // Removing the job here keeps the set from holding jobs whose worker has ended.
            cancelledJobs.remove(printJob);
        }
    }
}
