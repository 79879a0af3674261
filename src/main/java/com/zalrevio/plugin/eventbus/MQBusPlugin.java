/*
 * Exposes the message bus to Cordova as three actions, subscribe, publish and remove, each reading
 * topic, clientId and args from the JSON object in the first argument. The plugin instance serves
 * as the owner key for every subscription it makes, so onDestroy can drop all of them with one
 * call to remove.
 */
package com.zalrevio.plugin.eventbus;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MQBusPlugin extends BaseCordovaPlugin {

    @Override
    public void onDestroy() {
        Timber.d("remove %s %s", this, MQBus.get().remove(this));
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        switch (action) {
            case "subscribe":
                subscribe(args, callbackWrapper);
                break;
            case "publish":
                publish(args, callbackWrapper);
                break;
            case "remove":
                remove(args, callbackWrapper);
                break;
            default:
                callbackWrapper.defError("not support " + action);
                break;
        }
        return true;
    }

    private void publish(JSONArray args, CallbackWrapper callbackWrapper) {
        JSONObject obj = args.optJSONObject(0);
        String topic = obj.optString("topic");
        // optString gives an empty string for a missing clientId, which makes the event reach
        // every subscriber of the topic. args is sent as its string form.
        String clientId = obj.optString("clientId");
        String data = obj.optString("args");
        if (TextUtils.isEmpty(topic)) {
            callbackWrapper.paramsError("topic不能为空");
        } else {
            if (MQBus.get().publish(topic, clientId, data)) {
                callbackWrapper.success();
            } else {
                callbackWrapper.defError("发布失败");
            }
        }
    }

    private void subscribe(JSONArray args, CallbackWrapper callbackWrapper) {
        JSONObject obj = args.optJSONObject(0);
        String topic = obj.optString("topic");
        // A missing clientId is filed as an empty string, and such a subscription then receives
        // only events published without a client id.
        String clientId = obj.optString("clientId");
        if (TextUtils.isEmpty(topic)) {
            callbackWrapper.paramsError("topic不能为空");
        } else {
            // Until removed, each matching event delivers another success result through this same
            // wrapper, with keep(true) set each time. An event without args succeeds with no
            // payload.
            boolean success = MQBus.get().subscribe(this, topic, clientId, data -> {
                if (callbackWrapper != null) {
                    if (data == null) {
                        callbackWrapper.keep(true).success();
                    } else {
                        callbackWrapper.keep(true).success(data.toString());
                    }
                }
            });
            if (!success) {
                callbackWrapper.defError("订阅失败");
            }
        }
    }

    private void remove(JSONArray args, CallbackWrapper callbackWrapper) {
        JSONObject obj = args.optJSONObject(0);
        String topic = obj.optString("topic");
        // An empty clientId removes every subscription this plugin instance holds for the topic;
        // removing everything for the instance happens only in onDestroy.
        String clientId = obj.optString("clientId");
        if (TextUtils.isEmpty(topic)) {
            callbackWrapper.paramsError("topic不能为空");
        } else {
            if (MQBus.get().remove(this, topic, clientId)) {
                callbackWrapper.success();
            } else {
                callbackWrapper.defError("移除订阅失败");
            }
        }
    }
}
