/*
 * Runs POSBoxPrintService through a PrintSpooler against the printer that is stored through
 * PrinterPreferenceBridge. It covers discovery, validation and tracking, job states, media sizes
 * and cancellation. Each test first syncs a printer, or leaves none stored, then queues
 * examples/receipt.pdf. It reads the outcome from the spooler's state strings, the bytes that the
 * BluetoothPrinter shadow captured, or the debug log read back through PrintDebugBridge.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.BluetoothPrinter;
import standin.BluetoothPrinter.Printout;
import standin.Device;
import standin.PrintSpooler;

@RunWith(RobolectricTestRunner.class)
public class POSBoxPrintServiceTest {
    private static final String PRINTER = Device.PRINTERS;
    private final Device device = new Device();
    private PrintSpooler spooler;
    private byte[] receipt;

    @Before
    public void start() throws Exception {
        device.start();
        spooler = new PrintSpooler(POSBoxPrintService.class);
        receipt = Files.readAllBytes(Paths.get("examples/receipt.pdf"));
    }

    private List<String> post(String plugin, String method, JSONObject options) throws Exception {
        return device.post(Device.message("1", plugin, method, options));
    }

    private void syncPrinter(String address, String paperSize) throws Exception {
        // Stores a printer named Counter with 2 copies; every job printed afterwards uses those
        // stored settings.
        post("PrinterPreferenceBridge", "syncDefaultPrinter", new JSONObject().put("name", "Counter")
            .put("address", address).put("paperSize", paperSize).put("copies", 2));
    }

    private static void assertStoredPrinter(PrinterInfo printer, String defaultMedia) {
        assertEquals("Counter", printer.getName());
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        // The capabilities list 15 media sizes; the default one follows the stored paper size, at
        // 203 dpi and monochrome only.
        assertEquals(15, caps.getMediaSizes().size());
        assertEquals(defaultMedia, caps.getDefaults().getMediaSize().getId());
        assertEquals(203, caps.getDefaults().getResolution().getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
    }

    private String queue(String label, PrintAttributes.MediaSize media) throws Exception {
        // Queues the receipt and waits for the job, then returns the newest entry of the spooler's
        // state log, in the form "label: state".
        PrintJobId job = spooler.queue(label, media, 1, receipt);
        spooler.await(job);
        return spooler.states.get(spooler.states.size() - 1);
    }

    @Test
    public void discoveryWithoutPrinterShowsUnavailablePlaceholder() throws Exception {
        List<PrinterInfo> printers = spooler.discover();
        assertEquals(1, printers.size());
        PrinterId placeholder = printers.get(0).getId();

        // Validation and tracking leave the placeholder as discovery listed it.
        for (PrinterInfo p : Arrays.asList(printers.get(0), spooler.validate(placeholder), spooler.track(placeholder))) {
            // Without a stored printer, discovery lists a placeholder that has no capabilities and
            // can't be used.
            assertEquals("POSBOX \u2013 Open app to configure", p.getName());
            assertEquals(PrinterInfo.STATUS_UNAVAILABLE, p.getStatus());
            assertNull(p.getCapabilities());
        }
    }

    @Test
    public void discoveryValidationAndTrackingReportTheStoredPrinter() throws Exception {
        syncPrinter(PRINTER, "2inch");

        List<PrinterInfo> printers = spooler.discover();
        assertEquals(1, printers.size());
        assertStoredPrinter(printers.get(0), "THERMAL_2in_Auto");
        // 2inch Auto media is 2000 mils wide and 12000 mils high.
        assertEquals(2000, printers.get(0).getCapabilities().getDefaults().getMediaSize().getWidthMils());
        assertEquals(12000, printers.get(0).getCapabilities().getDefaults().getMediaSize().getHeightMils());
        assertStoredPrinter(spooler.validate(printers.get(0).getId()), "THERMAL_2in_Auto");
        assertStoredPrinter(spooler.track(printers.get(0).getId()), "THERMAL_2in_Auto");

        // A paper size that matches no width key falls back to 3in Auto, listed once; a new
        // session, as a session tracks a printer once.
        syncPrinter(PRINTER, "80mm");
        // A new PrintSpooler is needed before the changed size is reported.
        spooler = new PrintSpooler(POSBoxPrintService.class);
        assertStoredPrinter(spooler.discover().get(0), "THERMAL_3in_Auto");
        assertStoredPrinter(spooler.validate(printers.get(0).getId()), "THERMAL_3in_Auto");
        assertStoredPrinter(spooler.track(printers.get(0).getId()), "THERMAL_3in_Auto");
    }

    @Test
    public void printJobUsesMediaWidthCropsToMediaHeightAndCompletes() throws Exception {
        syncPrinter(PRINTER, "3inch");
        // Picks 4in 100 mm media although the stored size is 3inch, to show that the job's media
        // decides width and length.
        PrintAttributes.MediaSize media = spooler.discover().get(0).getCapabilities().getMediaSizes().stream()
            .filter(m -> m.getId().equals("THERMAL_4in_100mm")).findFirst().get();

        assertEquals("receipt: completed", queue("receipt", media));
        assertEquals(Arrays.asList("receipt: started", "receipt: completed"), spooler.states);
        Printout p = new Printout(BluetoothPrinter.received(PRINTER));
        // At 203 dpi, 4in media gives 832 dots, matching the 4inch width that the bridge uses.
        assertEquals(832, p.width);
        // 3937 mils is 99 mm, 791 rows at 203 dpi; two pages, each in the 2 stored copies.
        assertEquals(4 * 791, p.rasterRows());
        // Each of the 4 printed copies of a page is followed by its own cut.
        assertEquals(4, p.cuts.size());
    }

    @Test
    public void jobFailsWithoutConfiguredPrinter() throws Exception {
        // No syncPrinter call, so the job fails with the missing-printer message.
        assertEquals("receipt: failed: No default printer configured", queue("receipt", null));
    }

    @Test
    public void jobFailsWithoutBluetooth() throws Exception {
        syncPrinter(PRINTER, "3inch");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Robolectric's adapter shadow reports no Bluetooth support, so the job fails before any
        // connection is tried.
        assertEquals("receipt: failed: Bluetooth not available", queue("receipt", null));
    }

    @Test
    public void jobFailsWithoutBluetoothPermission() throws Exception {
        syncPrinter(PRINTER, "3inch");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Denying BLUETOOTH_CONNECT makes the socket creation in DeviceStandIn fail its permission
        // check.
        assertEquals("receipt: failed: Bluetooth permission not granted", queue("receipt", null));
    }

    @Test
    public void jobFailsWhenPrinterCannotBeReached() throws Exception {
        syncPrinter("66:55:44:33:22:11", "3inch");
        // The address was never served, so BluetoothPrinter.connect throws, and the job fails with
        // that message.
        assertEquals("receipt: failed: read failed, socket might closed or timeout, read ret: -1", queue("receipt", null));
    }

    @Test
    public void spoolerRetryOfSameLabelIsCancelled() throws Exception {
        queue("receipt", null);
        // Queued right after a job with the same label has failed, with no printer stored.
        PrintJobId retry = spooler.queue("receipt", null, 1, receipt);

        // The retry is cancelled rather than failed, and its state is the last one logged.
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(retry));
        assertEquals("receipt: canceled", spooler.states.get(spooler.states.size() - 1));
    }

    @Test
    public void cancelRequestCancelsTheJob() throws Exception {
        syncPrinter(PRINTER, "3inch");
        PrintJobId job = spooler.queue("receipt", null, 1, receipt);
        spooler.cancel(job);

        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(job));
        // The worker stops at its next copy and leaves the job cancelled.
        for (int i = 0; i < 1000 && !debugLog().contains("Job cancelled"); i++) Thread.sleep(10);
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.await(job));
    }

    private String debugLog() throws Exception {
        // Reads the service's log through the bridge; the first reply's data holds the log text.
        List<String> replies = post("PrintDebugBridge", "getDebugLog", new JSONObject());
        return new JSONObject(replies.get(0)).getJSONObject("data").getString("log");
    }

    @Test
    public void serviceDebugLogIsReadThroughTheBridge() throws Exception {
        queue("receipt", null);

        String log = debugLog();
        assertTrue(log, log.contains(" ERROR: No default printer configured in POSBOX\n"));
        // The error line appears earlier in the log text than the "Job queued" line.
        assertTrue(log, log.indexOf("ERROR") < log.indexOf("Job queued, extracting document on main thread"));
    }
}
