/*
 * Boots the app's launcher activity under Robolectric and drives its Cordova plugins the way the
 * page would. launch grants the manifest's permissions and builds the activity, webView reads its
 * CordovaWebView, and call runs a plugin's execute with a CallbackContext that writes each result
 * into the shared RESULTS list before passing it on. settle runs the main looper in short rounds
 * so that results posted from background work land before anyone reads them, and results filters
 * the list by callback id.
 */
package com.mivania.mingyuanwisdomspace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalrevio.core.activity.DaemonActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does and plays the page's part: `-Dcalls=FILE` names bridge calls, one
 * a line: service, action, JSON array of arguments. Every result sent back is printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Every result sent back, as "callbackId status keep message". */
    public static final List<String> RESULTS = new ArrayList<>();
    /**
     * Never reset, so callback ids stay distinct across launches within one run, e.g. "Camera1"
     * and then "Camera2".
     */
    private static int callbackIds;

    @Test
    public void start() throws Exception {
        DaemonActivity activity = launch();
        CordovaWebView webView = webView(activity);
        String calls = System.getProperty("calls");
        // With no calls file, this only checks that every registered plugin entry can be
        // instantiated, and prints each service with its class.
        if (calls == null || calls.isEmpty()) {
            for (PluginEntry entry : webView.getPluginManager().getPluginEntries()) {
                assertNotNull(entry.service, webView.getPluginManager().getPlugin(entry.service));
                System.out.println(entry.service + " " + entry.pluginClass);
            }
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits into at most three parts, so a JSON array containing spaces stays whole in
            // parts[2]; blank or short lines are skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3) {
                call(activity, parts[0], parts[1], parts[2]);
            }
        }
        RESULTS.forEach(System.out::println);
        assertTrue(!RESULTS.isEmpty());
    }

    /** The manifest's launcher activity, built through the Application with its permissions granted. */
    public static DaemonActivity launch() throws Exception {
        // Cleared on each launch, so RESULTS holds only calls made since this activity started.
        RESULTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the manifest's launcher activity, and the cast below requires it
        // to be a DaemonActivity; setup takes it through create, start and resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (DaemonActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws ReflectiveOperationException {
        // appView is not public on CordovaActivity, so it is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** As PluginManager.exec does; returns the callback id under which the results are listed. */
    public static String call(CordovaActivity activity, String service, String action, String rawArgs) throws Exception {
        CordovaWebView webView = webView(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // Pre-increment, so the first id is the service name followed by 1.
        String callbackId = service + (++callbackIds);
        CallbackContext context = new CallbackContext(callbackId, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Only results that reach an unfinished context are recorded. The first result
                // sent without keepCallback finishes the context, so any later results are left
                // out of RESULTS.
                if (!isFinished()) {
                    RESULTS.add(callbackId + " " + result.getStatus() + " " + result.getKeepCallback() + " " + message(result));
                }
                super.sendPluginResult(result);
            }
        };
        // Uses the same fallbacks as the bridge: CLASS_NOT_FOUND_EXCEPTION for an unknown service,
        // INVALID_ACTION when execute returns false, and JSON_EXCEPTION when the arguments don't
        // parse. Any other exception propagates out of the test.
        if (plugin == null) {
            context.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
        } else {
            try {
                if (!plugin.execute(action, rawArgs, context)) {
                    context.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            } catch (JSONException e) {
                context.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
        }
        // Lets asynchronous answers arrive before the id is returned, so results(callbackId)
        // already sees them.
        settle();
        return callbackId;
    }

    /** Lets the main looper and background work settle. */
    public static void settle() throws InterruptedException {
        // Five rounds of idling with 20 ms pauses, about 100 ms in all, give background threads
        // time to post; the final idle runs whatever they posted during the last pause.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(PluginResult result) {
        // A multipart result is recorded as its parts in list form, e.g. [2, {"a":1}].
        if (result.getMessageType() != PluginResult.MESSAGE_TYPE_MULTIPART) {
            return result.getMessage();
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            parts.add(result.getMultipartMessage(i).getMessage());
        }
        return parts.toString();
    }

    /** The results sent to one callback, as "status keep message". */
    public static List<String> results(String callbackId) {
        List<String> list = new ArrayList<>();
        for (String r : RESULTS) {
            // The trailing space keeps "Camera1" from matching the lines of "Camera10".
            if (r.startsWith(callbackId + " ")) {
                list.add(r.substring(callbackId.length() + 1));
            }
        }
        return list;
    }
}
