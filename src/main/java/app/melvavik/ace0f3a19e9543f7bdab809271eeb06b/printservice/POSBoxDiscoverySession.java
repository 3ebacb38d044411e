/*
 * Publishes one configured receipt printer to the Android print framework, using the
 * posbox_printer SharedPreferences (printer_name, printer_address, paper_size). Discovery,
 * validation and state tracking each reread those preferences and rebuild the same capabilities.
 * These are three widths by five heights of media, 203 dpi, monochrome only and no margins, with
 * the Auto height at the preferred width as the default. The session holds nothing besides the
 * owning service, so the stop and destroy callbacks have nothing to undo.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice;

import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class POSBoxDiscoverySession extends PrinterDiscoverySession {

    /**
     * Source of the preferences, and of the printer ids, which are generated through it.
     */
    private final PrintService service;

    public POSBoxDiscoverySession(PrintService service) {
        this.service = service;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // Discovery needs both a stored name and a non-empty address; otherwise a placeholder is
        // reported instead.
        SharedPreferences prefs = service.getSharedPreferences("posbox_printer", android.content.Context.MODE_PRIVATE);
        String name = prefs.getString("printer_name", null);
        String address = prefs.getString("printer_address", null);

        Log.d("POSBoxDiscovery", "printer_name=" + name + " printer_address=" + address);

        List<PrinterInfo> printers = new ArrayList<>();

        if (name != null && address != null && !address.isEmpty()) {
            // The stored address is the local id, so the same configured printer gets the same id
            // in every session.
            PrinterId printerId = service.generatePrinterId(address);
            // paper_size selects the default width; unknown values fall back to 3inch just below.
            String defaultPaperSize = prefs.getString("paper_size", "3inch");

            PrinterCapabilitiesInfo.Builder capsBuilder =
                new PrinterCapabilitiesInfo.Builder(printerId);

            // Widths are in thousandths of an inch, as MediaSize expects: 2000 is a 2 inch roll.
            int[] widths = {2000, 3000, 4000};
            String[] widthLabels = {"2in", "3in", "4in"};
            String[] widthKeys = {"2inch", "3inch", "4inch"};
            if (!java.util.Arrays.asList(widthKeys).contains(defaultPaperSize)) defaultPaperSize = "3inch";
            String[] heightLabels = {"Auto", "100mm", "150mm", "200mm", "300mm"};
            // Paired by position with heightLabels. Auto uses 12000, a 12 inch page, and 100mm is
            // 3.937 inches, hence 3937.
            int[] heights = {12000, 3937, 5906, 7874, 11811};

            boolean anyDefault = false;
            for (int wi = 0; wi < widthLabels.length; wi++) {
                for (int hi = 0; hi < heightLabels.length; hi++) {
                    // Ids combine the width and height labels, for example THERMAL_3in_150mm.
                    String id = "THERMAL_" + widthLabels[wi] + "_" + heightLabels[hi];
                    String label = widthLabels[wi] + " " + heightLabels[hi];
                    // heights[hi] is already in thousandths of an inch
                    boolean isDef = widthKeys[wi].equals(defaultPaperSize) && hi == 0;
                    capsBuilder.addMediaSize(
                        new PrintAttributes.MediaSize(id, label, widths[wi], heights[hi]), isDef);
                    if (isDef) anyDefault = true;
                }
            }
            // ensure a default exists even if preference did not match
            if (!anyDefault) capsBuilder.addMediaSize(
                new PrintAttributes.MediaSize("THERMAL_3in_Auto", "3in Auto", 3000, 12000), true);

            // A single 203 dpi resolution, marked as the default.
            capsBuilder.addResolution(new PrintAttributes.Resolution("203dpi", "203 DPI", 203, 203), true);
            // Monochrome is both the only mode offered and the default.
            capsBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                    PrintAttributes.COLOR_MODE_MONOCHROME);
            // Zero minimum margins, so content may run to the paper edge.
            capsBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

            PrinterInfo printer = new PrinterInfo.Builder(
                printerId,
                name,
                PrinterInfo.STATUS_IDLE
            ).setCapabilities(capsBuilder.build()).build();

            printers.add(printer);
        } else {
            // The placeholder has a fixed id, status UNAVAILABLE and no capabilities, and its name
            // tells the user to open the app.
            PrinterId placeholderId = service.generatePrinterId("posbox_unconfigured");
            PrinterInfo placeholder = new PrinterInfo.Builder(
                placeholderId,
                "POSBOX \u2013 Open app to configure",
                PrinterInfo.STATUS_UNAVAILABLE
            ).build();
            printers.add(placeholder);
        }

        // Exactly one entry is reported: either the configured printer or the placeholder.
        addPrinters(printers);
    }

    @Override public void onStopPrinterDiscovery() {}

    /**
     * Rebuilds the same capability set for each requested id and reports every one as IDLE. The
     * name falls back to "POSBOX Printer". With no printer address stored, nothing is reported,
     * so the unconfigured placeholder stays unavailable.
     */
    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        SharedPreferences prefs = service.getSharedPreferences("posbox_printer", android.content.Context.MODE_PRIVATE);
        String name = prefs.getString("printer_name", "POSBOX Printer");
        String address = prefs.getString("printer_address", null);
        if (address == null || address.isEmpty()) return;

        String defaultPaperSize = prefs.getString("paper_size", "3inch");

        List<PrinterInfo> validated = new ArrayList<>();
        // Capabilities are rebuilt for each id under that id, so every id passed in is reported as
        // this printer.
        for (PrinterId id : printerIds) {
            PrinterCapabilitiesInfo.Builder capsBuilder =
                new PrinterCapabilitiesInfo.Builder(id);
            int[] widths = {2000, 3000, 4000};
            String[] widthLabels = {"2in", "3in", "4in"};
            String[] widthKeys = {"2inch", "3inch", "4inch"};
            // Reassigning defaultPaperSize inside the loop has no further effect after the first
            // pass, because it is already a known key by then.
            if (!java.util.Arrays.asList(widthKeys).contains(defaultPaperSize)) defaultPaperSize = "3inch";
            String[] heightLabels = {"Auto", "100mm", "150mm", "200mm", "300mm"};
            int[] heights = {12000, 3937, 5906, 7874, 11811};
            for (int wi = 0; wi < widthLabels.length; wi++) {
                for (int hi = 0; hi < heightLabels.length; hi++) {
                    String msId = "THERMAL_" + widthLabels[wi] + "_" + heightLabels[hi];
                    String msLabel = widthLabels[wi] + " " + heightLabels[hi];
                    boolean isDef = widthKeys[wi].equals(defaultPaperSize) && hi == 0;
                    capsBuilder.addMediaSize(
                        new PrintAttributes.MediaSize(msId, msLabel, widths[wi], heights[hi]), isDef);
                }
            }
            capsBuilder.addResolution(new PrintAttributes.Resolution("203dpi", "203 DPI", 203, 203), true);
            capsBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
            capsBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            PrinterInfo printer = new PrinterInfo.Builder(id, name, PrinterInfo.STATUS_IDLE)
                .setCapabilities(capsBuilder.build()).build();
            validated.add(printer);
        }
        addPrinters(validated);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        SharedPreferences prefs = service.getSharedPreferences(
            "posbox_printer", android.content.Context.MODE_PRIVATE);
        // The name has a default here too, so tracking can report a printer even when printer_name
        // was never stored.
        String name = prefs.getString("printer_name", "POSBOX Printer");
        String address = prefs.getString("printer_address", null);
        // As in validation, the unconfigured placeholder is left unavailable.
        if (address == null || address.isEmpty()) return;
        String defaultPaperSize = prefs.getString("paper_size", "3inch");
        PrinterCapabilitiesInfo.Builder capsBuilder =
            new PrinterCapabilitiesInfo.Builder(printerId);
        int[] widths = {2000, 3000, 4000};
        String[] widthLabels = {"2in", "3in", "4in"};
        String[] widthKeys = {"2inch", "3inch", "4inch"};
        if (!java.util.Arrays.asList(widthKeys).contains(defaultPaperSize)) defaultPaperSize = "3inch";
        String[] heightLabels = {"Auto", "100mm", "150mm", "200mm", "300mm"};
        int[] heights = {12000, 3937, 5906, 7874, 11811};
        for (int wi = 0; wi < widthLabels.length; wi++) {
            for (int hi = 0; hi < heightLabels.length; hi++) {
                String msId = "THERMAL_" + widthLabels[wi] + "_" + heightLabels[hi];
                String msLabel = widthLabels[wi] + " " + heightLabels[hi];
                boolean isDef = widthKeys[wi].equals(defaultPaperSize) && hi == 0;
                capsBuilder.addMediaSize(
                    new PrintAttributes.MediaSize(msId, msLabel, widths[wi], heights[hi]), isDef);
            }
        }
        capsBuilder.addResolution(
            new PrintAttributes.Resolution("203dpi", "203 DPI", 203, 203), true);
        capsBuilder.setColorModes(
            PrintAttributes.COLOR_MODE_MONOCHROME,
            PrintAttributes.COLOR_MODE_MONOCHROME);
        capsBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        // Reports IDLE with full capabilities. No connection to the address is tried here, so the
        // status reflects the stored configuration, not whether the printer can be reached.
        PrinterInfo updatedPrinter = new PrinterInfo.Builder(
            printerId,
            name,
            PrinterInfo.STATUS_IDLE
        ).setCapabilities(capsBuilder.build()).build();
        List<PrinterInfo> update = new ArrayList<>();
        update.add(updatedPrinter);
        addPrinters(update);
        Log.d("POSBoxDiscovery",
            "onStartPrinterStateTracking: reported " + name + " as IDLE with capabilities");
    }

    /**
     * Starting tracking began no ongoing work, so there is nothing to stop.
     */
    @Override public void onStopPrinterStateTracking(PrinterId printerId) {}

    @Override public void onDestroy() {}
}
