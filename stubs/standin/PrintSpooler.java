package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's print spooler, which binds print services and hands them print jobs. It
 * binds a print service as the system does and gives it this spooler as its client; it runs a
 * printer discovery session (discovery, validation, state tracking) and keeps the printers that
 * the service adds; it queues print jobs, serves each job's PDF when the service asks for it,
 * and records each state that a job is set to, as "label: state" or "label: failed: reason".
 */
public class PrintSpooler extends IPrintServiceClient.Stub {
    /** The printers that the service added, by id, as last reported. */
    public final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
    public final List<String> states = new ArrayList<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new LinkedHashMap<>();
    private final IPrintService service;

    public PrintSpooler(Class<? extends PrintService> serviceClass) throws RemoteException {
        PrintService bound = Robolectric.buildService(serviceClass).create().get();
        service = IPrintService.Stub.asInterface(bound.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        service.createPrinterDiscoverySession();
        idle();
    }

    /** Starts printer discovery and returns the printers that the service added. */
    public List<PrinterInfo> discover() throws RemoteException {
        service.startPrinterDiscovery(new ArrayList<>());
        idle();
        return new ArrayList<>(printers.values());
    }

    public PrinterInfo validate(PrinterId printer) throws RemoteException {
        service.validatePrinters(Collections.singletonList(printer));
        idle();
        return printers.get(printer);
    }

    public PrinterInfo track(PrinterId printer) throws RemoteException {
        service.startPrinterStateTracking(printer);
        idle();
        return printers.get(printer);
    }

    /** Queues a job that prints the PDF on the given media, which may be null. */
    public PrintJobId queue(String label, PrintAttributes.MediaSize media, int copies, byte[] pdf)
            throws RemoteException {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel(label);
        job.setCopies(copies);
        job.setState(PrintJobInfo.STATE_QUEUED);
        job.setAttributes(new PrintAttributes.Builder().setMediaSize(media).build());
        job.setDocumentInfo(new PrintDocumentInfo.Builder(label).build());
        jobs.put(job.getId(), job);
        documents.put(job.getId(), pdf);
        service.onPrintJobQueued(new PrintJobInfo(job));
        idle();
        return job.getId();
    }

    public void cancel(PrintJobId id) throws RemoteException {
        service.requestCancelPrintJob(new PrintJobInfo(jobs.get(id)));
        idle();
    }

    /** Runs the main looper until the job is completed, failed or cancelled; returns its state. */
    public int await(PrintJobId id) throws InterruptedException {
        for (int waited = 0; waited < 60000 && state(id) < PrintJobInfo.STATE_COMPLETED; waited += 10) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return state(id);
    }

    public int state(PrintJobId id) {
        return jobs.get(id).getState();
    }

    /** The default media size of the printer's capabilities, or null where it has none. */
    public static PrintAttributes.MediaSize defaultMedia(PrinterInfo printer) {
        return printer.getCapabilities() == null ? null
            : printer.getCapabilities().getDefaults().getMediaSize();
    }

    public static String describe(PrinterInfo p) {
        return p.getName() + " (" + (p.getStatus() == PrinterInfo.STATUS_IDLE ? "idle" : "unavailable")
            + (p.getCapabilities() == null ? ", no capabilities)"
                : ", " + p.getCapabilities().getMediaSizes().size() + " media sizes, default "
                    + defaultMedia(p).getId() + ")");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override public List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> infos = new ArrayList<>();
        for (PrintJobInfo job : jobs.values()) infos.add(new PrintJobInfo(job));
        return infos;
    }

    @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return new PrintJobInfo(jobs.get(id));
    }

    @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo job = jobs.get(id);
        job.setState(state);
        states.add(job.getLabel() + ": " + PrintJobInfo.stateToString(state).replace("STATE_", "").toLowerCase()
            + (error != null ? ": " + error : ""));
        return true;
    }

    @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            new FileOutputStream(fd.getFileDescriptor()).write(documents.get(id));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void onPrintersAdded(ParceledListSlice printers) {
        for (Object printer : printers.getList()) this.printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
    }

    @Override public void onPrintersRemoved(ParceledListSlice printers) {
        for (Object id : printers.getList()) this.printers.remove(id);
    }

    @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return false; }
    @Override public void setProgress(PrintJobId id, float progress) {}
    @Override public void setStatus(PrintJobId id, CharSequence status) {}
    @Override public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {}
    @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {}
}
