/*
 * Exposes to JS the diagnostic print log stored under "debug_log" in the "posbox_printer"
 * preferences: one method reads it and the other removes it.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge para disponibilizar ao JS o log diagnóstico de impressão guardado
 * nas SharedPreferences. Permite ler e limpar o conteúdo.
 */
@CapacitorPlugin(name = "PrintDebugBridge")
public class PrintDebugBridge extends Plugin {

    @PluginMethod
    public void getDebugLog(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences("posbox_printer", Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // A missing log comes back as an empty string, so JS never receives null.
        ret.put("log", sp.getString("debug_log", ""));
        call.resolve(ret);
    }

    @PluginMethod
    public void clearDebugLog(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences("posbox_printer", Context.MODE_PRIVATE);
        // apply writes asynchronously, so the call can resolve before the removal reaches disk,
        // though reads in this process already see it.
        sp.edit().remove("debug_log").apply();
        call.resolve();
    }
}
