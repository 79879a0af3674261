/*
 * Builds and sends a WeChat share, and stays registered as a local broadcast receiver only while a
 * share is outstanding. share first ends any earlier share, registers for the result broadcast,
 * marks sharing, then sends. onReceive and a refused send both call end, which unregisters once
 * and clears the flag. The sharing flag keeps unregisterReceiver from running for a receiver that
 * is not registered.
 */
package com.zalrevio.plugin.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

/**
 * Sends a share to WeChat and listens until WXEntryActivity broadcasts its result under this
 * class's canonical name.
 */
public class ShareHandler extends BroadcastReceiver {
    private final Context context;
    private final IWXAPI api;
    /**
     * True exactly while this receiver is registered.
     */
    private boolean sharing;

    public ShareHandler(Context context, IWXAPI api) {
        this.context = context;
        this.api = api;
    }

    /**
     * args: scene (0 chat, 1 moments, 2 favourites), title, description, and url for a web page or
     * text otherwise. Returns false when WeChat refuses the request.
     */
    public boolean share(JSONObject args) {
        WXMediaMessage message = new WXMediaMessage();
        String url = args.optString("url");
        // An empty or missing url sends text, with the text repeated as the description; otherwise
        // a web page with its title and description is sent.
        if (url.isEmpty()) {
            WXTextObject text = new WXTextObject();
            text.text = args.optString("text");
            message.mediaObject = text;
            message.description = text.text;
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            message.mediaObject = webpage;
            message.title = args.optString("title");
            message.description = args.optString("description");
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "share" plus the current time in ms, for example share12345, so that
        // separate requests get different ids.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = message;
        // The scene defaults to a chat session.
        req.scene = args.optInt("scene", SendMessageToWX.Req.WXSceneSession);
        // Ending a previous share first keeps the same receiver from being registered twice.
        end();
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ShareHandler.class.getCanonicalName()));
        sharing = true;
        if (!api.sendReq(req)) {
            end();
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any result broadcast ends the share; the intent's content is not read here.
        end();
    }

    private void end() {
        if (sharing) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            sharing = false;
        }
    }
}
