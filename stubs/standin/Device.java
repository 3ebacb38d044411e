package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.PrintJobId;
import android.print.PrinterInfo;
import android.webkit.WebView;

import app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.MainActivity;
import app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice.POSBoxPrintService;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android device, run under Robolectric: it does the host's part and no more.
 * It provides the system WebView package that Capacitor checks for, installs the
 * FirebaseInitProvider that Android installs from the manifest, answers the Bluetooth permission
 * prompt with a grant, switches on the stand-in printers and starts MainActivity. Then it hands
 * each line of the file named by -Dmessages to the bridge, as the page posts it to the
 * androidBridge interface, and prints every reply and event that the bridge sends back to the
 * page. With -Dpdf, the stand-in print spooler then gives that PDF to POSBoxPrintService, and the
 * messages in -Dthen follow.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    /** The stand-in printers' addresses, unless -Dprinters names others. */
    public static final String PRINTERS = "00:11:22:33:44:55";

    public MainActivity activity;
    private String lastScript;

    @Test
    public void run() throws Exception {
        start();
        System.out.println("MainActivity started, bridge plugins: PrinterPreferenceBridge="
            + (activity.getBridge().getPlugin("PrinterPreferenceBridge") != null)
            + " PrintDebugBridge=" + (activity.getBridge().getPlugin("PrintDebugBridge") != null));
        postAll(System.getProperty("messages"));
        String pdf = System.getProperty("pdf");
        if (pdf != null) {
            PrintSpooler spooler = new PrintSpooler(POSBoxPrintService.class);
            List<PrinterInfo> printers = spooler.discover();
            printers.forEach(p -> System.out.println("spooler: printer found: " + PrintSpooler.describe(p)));
            PrintJobId job = spooler.queue(Paths.get(pdf).getFileName().toString(),
                PrintSpooler.defaultMedia(printers.get(0)), 1, Files.readAllBytes(Paths.get(pdf)));
            spooler.await(job);
            spooler.states.forEach(s -> System.out.println("spooler: job " + s));
        }
        postAll(System.getProperty("then"));
    }

    private void postAll(String messages) throws Exception {
        if (messages == null) return;
        for (String line : Files.readAllLines(Paths.get(messages))) {
            if (line.isBlank()) continue;
            System.out.println("page -> bridge: " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
            for (String reply : post(line)) System.out.println("bridge -> page: " + reply);
        }
    }

    /** Starts the app as Android does on a launch. */
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        for (String address : System.getProperty("printers", PRINTERS).split(",")) BluetoothPrinter.serve(address);
        FirebaseApp.clearInstancesForTest(); // a new process has none
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
            RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The message that the page posts to call a plugin's method. */
    public static String message(String callbackId, String plugin, String method, JSONObject options) throws Exception {
        return new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString();
    }

    /**
     * Posts one message as the page does, waits until the bridge has run it, and returns what the
     * bridge sent back to the page meanwhile: each reply's JSON.
     */
    public List<String> post(String message) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(webView);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(message);
        AtomicBoolean ran = new AtomicBoolean();
        activity.getBridge().execute(() -> ran.set(true));
        List<String> sent = new ArrayList<>();
        while (!ran.get()) {
            pump(web, sent);
            Thread.sleep(10);
        }
        pump(web, sent);
        return sent;
    }

    private void pump(ShadowWebView web, List<String> sent) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                sent.add(script.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
            }
        }
    }
}
