/*
 * Holds one app instance's activity, managers, intent dispatcher and lifecycle listeners, and
 * keeps process-wide statics that any thread can reach without an instance. The constructor fills
 * those statics: it records the directories, copies the bundled programs into an executable bin
 * directory, writes etc/environment once, and rebuilds the shell environment that exec() passes to
 * every child process. The window and service managers are not created here; they arrive through
 * the setters, so getService throws NullPointerException until setServiceManager has run. The
 * listener lists are copy-on-write, so a listener may register another listener while a fire
 * method is looping.
 */
package com.evretor.app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evretor.app.ui.WindowManager;
import com.evretor.filemanager.FileUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The running app: its activity, window and service managers, intent dispatcher and lifecycle
 * listeners. The statics hold what any thread may need: the main thread, a background executor,
 * the app's directories and the shell environment.
 */
public class AppContext {
    public static final String HOME_VARIABLE = "QAMAR_HOME";
    public static final String PORT_VARIABLE = "QAMAR_PORT";

    private static Handler mainHandler;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so background tasks never wait
     * in a queue; the threads are daemons, so they don't keep the process alive on their own.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AppContext background");
        t.setDaemon(true);
        return t;
    });
    private static File dataDir;
    private static File cacheDir;
    private static File homeDir;
    /**
     * One static map shared by exec() and getShellEnvironment(). The getter returns the map
     * itself, not a copy, so a caller's write, such as the port entry set after the command server
     * starts, reaches every later exec().
     */
    private static final Map<String, String> shellEnvironment = new HashMap<>();

    private final AppActivity activity;
    private WindowManager windowManager;
    private ServiceManager serviceManager;
    private final IntentDispatcher intentDispatcher = new IntentDispatcher();
    private final List<AppActivity.OnFirstRunListener> firstRunListeners = new CopyOnWriteArrayList<>();
    private final List<AppActivity.OnPauseListener> pauseListeners = new CopyOnWriteArrayList<>();
    private final List<AppActivity.OnDestroyListener> destroyListeners = new CopyOnWriteArrayList<>();

    public AppContext(AppActivity activity) {
        this.activity = activity;
        // Reassigned by each new instance; runOnUiThread also creates it lazily, so posting works
        // before any AppContext exists.
        mainHandler = new Handler(Looper.getMainLooper());
        dataDir = activity.getFilesDir();
        cacheDir = activity.getCacheDir();
        homeDir = new File(dataDir, "home");
        // The result of mkdirs is ignored, so homeDir is used even if it could not be created.
        homeDir.mkdirs();
        File binDir = new File(dataDir, "bin");
        binDir.mkdirs();
        // Runs on every construction, so each start overwrites the files in bin with fresh copies
        // from the assets.
        installBin(binDir);
        File environment = new File(dataDir, "etc/environment");
        // Written only when missing, so later edits to the file survive restarts; a write failure
        // is only printed.
        if (!environment.exists()) {
            try {
                FileUtilsKt.writeText("# Sourced by every new terminal.\n", environment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared first so a second instance doesn't keep entries from the first; the map restarts
        // from the process environment, then HOME, PATH, TERM and HOME_VARIABLE are overridden.
        shellEnvironment.clear();
        shellEnvironment.putAll(System.getenv());
        shellEnvironment.put("HOME", homeDir.getPath());
        String path = System.getenv("PATH");
        // Example: binDir ".../files/bin" and PATH "/system/bin" give ".../files/bin:/system/bin",
        // so a bundled program is found before a system one of the same name; with no PATH the
        // value is binDir alone.
        shellEnvironment.put("PATH", binDir.getPath() + (path == null ? "" : File.pathSeparator + path));
        shellEnvironment.put("TERM", "xterm");
        shellEnvironment.put(HOME_VARIABLE, dataDir.getPath());
    }

    /** Copies each file of the app's assets/bin into binDir as an executable. */
    private void installBin(File binDir) {
        try {
            // One IOException anywhere in the loop ends it, so the files after a failed copy are
            // not installed.
            String[] names = activity.getAssets().list("bin");
            if (names == null) return;
            for (String name : names) {
                File target = new File(binDir, name);
                try (InputStream in = activity.getAssets().open("bin/" + name);
                     OutputStream out = new FileOutputStream(target)) {
                    FileUtilsKt.copyStream(in, out);
                }
                // The false second argument grants execute permission to everyone, not only the
                // owner; the returned success flag is ignored.
                target.setExecutable(true, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return activity;
    }

    public AppActivity getActivity() {
        return activity;
    }

    public <T extends Service> T getService(Class<T> c) {
        return serviceManager.getService(c);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public IntentDispatcher getIntentDispatcher() {
        return intentDispatcher;
    }

    public void addOnFirstRunListener(AppActivity.OnFirstRunListener listener) {
        firstRunListeners.add(listener);
    }

    public void addOnPauseListener(AppActivity.OnPauseListener listener) {
        pauseListeners.add(listener);
    }

    public void addOnDestroyListener(AppActivity.OnDestroyListener listener) {
        destroyListeners.add(listener);
    }

    /**
     * Package-private: AppActivity calls these. Listeners run in registration order on the
     * caller's thread, and there is no way to remove one.
     */
    void fireFirstRun() {
        for (AppActivity.OnFirstRunListener l : firstRunListeners) l.onFirstRun();
    }

    void firePause() {
        for (AppActivity.OnPauseListener l : pauseListeners) l.onPause();
    }

    void fireDestroy() {
        for (AppActivity.OnDestroyListener l : destroyListeners) l.onDestroy();
    }

    /** Hands an intent with this action and data to the receivers; true if one handled it. */
    public boolean sendUriIntent(String action, Uri uri) {
        // Returns false when no receiver's filter matches or every matching receiver declines.
        return intentDispatcher.dispatch(new Intent(action, uri));
    }

    public boolean sendFileIntent(String action, File file) {
        return sendUriIntent(action, Uri.fromFile(file));
    }

    /** Always posts, also when called on the main thread. */
    public static void runOnUiThread(Runnable r) {
        // Created here too, so this works even before the first AppContext has been constructed.
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    public static Future<?> runInBackground(Runnable r) {
        return executor.submit(r);
    }

    /** Starts cmd with the shell environment; its stderr is merged into its stdout. */
    public static Process exec(String... cmd) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The builder starts with the app process's environment; putAll then overrides it with the
        // shell entries.
        builder.environment().putAll(shellEnvironment);
        String program = cmd[0];
        // Only bare names are looked up. Example: "ls" is tried in each PATH directory in order
        // and the first executable file replaces cmd[0] with its full path; with no match the name
        // stays and ProcessBuilder resolves it. cmd must be non-empty, and PATH is only present
        // once an AppContext has been constructed, otherwise split throws NullPointerException.
        if (!program.contains("/")) {
            for (String dir : shellEnvironment.get("PATH").split(File.pathSeparator)) {
                File f = new File(dir, program);
                if (f.isFile() && f.canExecute()) {
                    builder.command().set(0, f.getPath());
                    break;
                }
            }
        }
        return builder.start();
    }

    public static Map<String, String> getShellEnvironment() {
        return shellEnvironment;
    }

    /**
     * This and the two getters below return null until the first AppContext has been constructed.
     */
    public static File defaultDirectory() {
        return homeDir;
    }

    public static File getDataDir() {
        return dataDir;
    }

    public static File getCacheDir() {
        return cacheDir;
    }
}
