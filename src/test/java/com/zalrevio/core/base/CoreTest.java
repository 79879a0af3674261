/*
 * Checks what CallbackWrapper sends back and how BaseCordovaPlugin's permission request ends. The
 * first test captures results in a CallbackContext that has no web view. The second adds a plugin
 * to a launched activity, answers the recorded permission request by hand, and reads the recorded
 * result through AppStart.
 */
package com.zalrevio.core.base;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.PermissionRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void callbackWrapperResultShapes() throws Exception {
        List<PluginResult> sent = new ArrayList<>();
        // With no web view, the override keeps every result in order instead of sending it.
        CallbackWrapper wrapper = new CallbackWrapper(new CallbackContext("id", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result);
            }
        });
        // Five values make one multipart result. keep(true) stays set for the next call, as
        // sent.get(1) shows.
        wrapper.keep(true).success(2, new JSONObject().put("a", 1), "x", true, 1.5f);
        wrapper.success(new JSONArray().put(1));
        // keep(false) turns keeping off again; an error with a code becomes a JSON object holding
        // the code and the message.
        wrapper.keep(false).error(20001, "bad");
        wrapper.paramsError("p");
        wrapper.error("e");

        PluginResult multi = sent.get(0);
        assertEquals(PluginResult.MESSAGE_TYPE_MULTIPART, multi.getMessageType());
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < multi.getMultipartMessagesSize(); i++) {
            parts.add(multi.getMultipartMessage(i).getMessage());
        }
        // Numbers and booleans arrive as plain text, the string arrives JSON-quoted and the object
        // arrives serialized.
        assertEquals(Arrays.asList("2", "{\"a\":1}", "\"x\"", "true", "1.5"), parts);
        assertEquals(true, multi.getKeepCallback());
        assertEquals("[1]", sent.get(1).getMessage());
        assertEquals(true, sent.get(1).getKeepCallback());
        assertEquals(PluginResult.Status.ERROR.ordinal(), sent.get(2).getStatus());
        assertEquals(false, sent.get(2).getKeepCallback());
        assertEquals("{\"code\":20001,\"message\":\"bad\"}", sent.get(2).getMessage());
        // paramsError uses code 1001, and error without a code uses 999.
        assertEquals("{\"code\":1001,\"message\":\"p\"}", sent.get(3).getMessage());
        assertEquals("{\"code\":999,\"message\":\"e\"}", sent.get(4).getMessage());
    }

    /** Asks for the contacts, which the manifest doesn't grant, and answers "granted" when it may. */
    public static class CameraPlugin extends BaseCordovaPlugin {
        @Override
        protected boolean onExecute(String action, JSONArray args, CallbackWrapper wrapper) {
            // The granted callback runs only on a grant; on a denial, requestPermission answers by
            // itself with the error checked below.
            requestPermission(wrapper, new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    wrapper.success("granted");
                }
            }, Manifest.permission.READ_CONTACTS);
            return true;
        }
    }

    @Test
    public void permissionDeniedRunsNothing() throws Exception {
        DaemonActivity activity = AppStart.launch();
        AppStart.webView(activity).getPluginManager().addService(new PluginEntry("Camera", new CameraPlugin()));

        String denied = call(activity, "Camera", "go", "[]");
        // Robolectric only records the request, so the test delivers the answer itself under the
        // request's code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Status 9 is ERROR and keep is false; the "granted" answer never arrives.
        assertEquals(Collections.singletonList("9 false {\"code\":999,\"message\":\"权限被拒绝\"}"), results(denied));

        // A new activity: Android takes one permission request at a time per activity.
        activity = AppStart.launch();
        // The new activity has its own web view and plugin manager, so the plugin is added again.
        AppStart.webView(activity).getPluginManager().addService(new PluginEntry("Camera", new CameraPlugin()));
        String granted = call(activity, "Camera", "go", "[]");
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Status 1 is OK, and the string arrives JSON-quoted.
        assertEquals(Collections.singletonList("1 false \"granted\""), results(granted));
    }
}
