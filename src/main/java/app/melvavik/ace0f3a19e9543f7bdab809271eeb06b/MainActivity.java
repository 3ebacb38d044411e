/*
 * Starts the Capacitor bridge activity with the printer preference and print debug plugins
 * registered, then turns on Crashlytics crash collection and logs a startup breadcrumb.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register plugins BEFORE super.onCreate()
        registerPlugin(PrinterPreferenceBridge.class);
        registerPlugin(PrintDebugBridge.class);
        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate, so the bridge and plugins exist before crash reporting is
        // configured.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().log("POSBOX app started successfully");
    }
}
