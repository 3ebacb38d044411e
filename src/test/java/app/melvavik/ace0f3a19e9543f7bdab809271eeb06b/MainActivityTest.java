/*
 * Starts the app once under Robolectric and checks its start-up wiring. Both bridge plugins must
 * be registered, and a PrintDebugBridge call must round-trip with an empty log. Crashlytics
 * collection must be switched on in its shared preferences, and the start-up message must reach a
 * file under the app's files directory.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAndCrashlyticsOn() throws Exception {
        Device device = new Device();
        device.start();

        assertNotNull(device.activity.getBridge().getPlugin("PrinterPreferenceBridge"));
        assertNotNull(device.activity.getBridge().getPlugin("PrintDebugBridge"));

        // The test treats what post returns as the JSON strings sent back to the page; exactly one
        // reply is expected, echoing callbackId "1".
        List<String> replies = device.post(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"PrintDebugBridge\",\"methodName\":\"getDebugLog\",\"options\":{}}");
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals("1", reply.getString("callbackId"));
        // On a fresh start nothing has been logged yet, so the log reads as an empty string.
        assertEquals("", reply.getJSONObject("data").getString("log"));

        assertTrue(device.activity.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
            .getBoolean("firebase_crashlytics_collection_enabled", false));
        // Crashlytics writes its log on its own worker.
        boolean logged = false;
        // Polls every 10 ms for at most 500 rounds, about 5 s in all, walking the whole files tree
        // each round until a file holds the start-up message.
        for (int i = 0; i < 500 && !logged; i++) {
            Thread.sleep(10);
            try (Stream<java.nio.file.Path> files = Files.walk(device.activity.getFilesDir().toPath())) {
                logged = files.filter(Files::isRegularFile).anyMatch(f -> read(f.toFile()).contains("POSBOX app started successfully"));
            }
        }
        assertTrue(logged);
    }

    private static String read(File f) {
        try {
            // ISO-8859-1 maps every byte to one char, so binary files decode without error; an
            // unreadable file reads as "" and simply doesn't match.
            return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        } catch (Exception e) {
            return "";
        }
    }
}
