/*
 * Runs plugins without the engine: loadPlugins builds them by reflection from manifest meta-data,
 * call blocks until the chosen method has run on the single GodotRender thread, and emitSignal
 * checks arguments against the declared SignalInfo types before queuing callbacks on that thread,
 * so calls and signal deliveries run in submission order.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Stand-in for the Godot engine (not rebuilt here). It does the host's part for the plugins:
 * creates those the manifest names, runs script calls and plugin work on one render thread, and
 * delivers declared signals to the script's callbacks.
 */
public class Godot {
    private static final String TAG = "Godot";
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GodotRender");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, GodotPlugin> singletons = new LinkedHashMap<>();
    private final Map<String, Map<String, SignalInfo>> signals = new HashMap<>();
    private final Map<String, List<Consumer<Object[]>>> callbacks = new ConcurrentHashMap<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Creates each plugin named by an {@code org.godotengine.plugin.v2.<Name>} meta-data entry. */
    void loadPlugins() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Bundle meta = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (meta == null) return;
        for (String key : meta.keySet()) {
            if (!key.startsWith(PLUGIN_PREFIX)) continue;
            GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                    .getConstructor(Godot.class).newInstance(this);
            Map<String, SignalInfo> declared = new HashMap<>();
            for (SignalInfo info : plugin.getPluginSignals()) declared.put(info.getName(), info);
            singletons.put(plugin.getPluginName(), plugin);
            signals.put(plugin.getPluginName(), declared);
        }
    }

    Collection<GodotPlugin> plugins() {
        return singletons.values();
    }

    public void runOnRenderThread(Runnable action) {
        renderThread.execute(action);
    }

    /** A script call: runs a {@code @UsedByGodot} method of the singleton on the render thread. */
    public Object call(String singleton, String method, Object... args) throws Exception {
        GodotPlugin plugin = singletons.get(singleton);
        if (plugin == null) throw new IllegalArgumentException("no singleton " + singleton);
        Method target = null;
        // Only the name, the annotation and the parameter count select the method; if several
        // match, the last one getMethods returns wins, and argument types are left to invoke.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UsedByGodot.class)
                    && m.getParameterCount() == args.length) target = m;
        }
        if (target == null) throw new NoSuchMethodException(singleton + "." + method);
        Method found = target;
        return renderThread.submit(() -> found.invoke(plugin, args)).get();
    }

    /** A script's {@code connect}: the callback receives the signal's arguments on the render thread. */
    public void connect(String singleton, String signal, Consumer<Object[]> callback) {
        callbacks.computeIfAbsent(singleton + "." + signal, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Delivers a signal that the plugin declared, with arguments of the declared types; refuses any other. */
    public void emitSignal(String singleton, String signal, Object... args) {
        SignalInfo info = signals.getOrDefault(singleton, Map.of()).get(signal);
        Class<?>[] types = info == null ? null : info.getParamTypes();
        boolean ok = types != null && types.length == args.length;
        for (int i = 0; ok && i < args.length; i++) ok = types[i].isInstance(args[i]);
        if (!ok) {
            Log.e(TAG, "signal " + singleton + "." + signal + " refused: not declared with these arguments");
            return;
        }
        runOnRenderThread(() -> {
            for (Consumer<Object[]> callback : callbacks.getOrDefault(singleton + "." + signal, List.of())) {
                callback.accept(args);
            }
        });
    }
}
