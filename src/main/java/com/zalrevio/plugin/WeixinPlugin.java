/*
 * A Cordova plug-in that turns page actions into WeChat SDK requests. auth, share, pay and
 * launchMiniProgram each build a request from the first argument object and send it. When the SDK
 * accepts a request, the callback is parked in WeixinEvent under the request's kind until the
 * result arrives; a refused send fails the callback at once. pluginInitialize creates the SDK
 * handle and registers the app id once, before any action runs.
 */
package com.zalrevio.plugin;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks WeChat for a login, a share, a payment or a mini-program launch; each call waits for its
 * result, which WeChat hands to the wxapi activities and they to WeixinEvent.
 */
public class WeixinPlugin extends BaseCordovaPlugin {
    /** The config.xml preference that holds the app's WeChat app id. */
    public static final String PREF_APP_ID = "WECHATAPPID";
    /**
     * Cached after the first read of config.xml. An absent preference caches the empty string, so
     * the file is not parsed again.
     */
    private static String appId;

    private IWXAPI api;
    private ShareHandler shareHandler;

    /** The app's WeChat app id, from config.xml; readable before the page first calls the plug-in. */
    public static synchronized String appId() {
        if (appId == null) {
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(APPContext.get());
            appId = parser.getPreferences().getString(PREF_APP_ID, "");
        }
        return appId;
    }

    @Override
    protected void pluginInitialize() {
        // Creation and registration both use the same cached app id.
        api = WXAPIFactory.createWXAPI(cordova.getContext(), appId());
        api.registerApp(appId());
        shareHandler = new ShareHandler(cordova.getContext(), api);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        // A missing or non-object first argument becomes an empty object, so every field falls
        // back to its default.
        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            params = new JSONObject();
        }
        switch (action) {
            case "auth": {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = params.optString("scope", "snsapi_userinfo");
                req.state = params.optString("state", "wechat");
                send(WeixinEvent.AUTH, api.sendReq(req), callback);
                return true;
            }
            case "share":
                send(WeixinEvent.SHARE, shareHandler.share(params), callback);
                return true;
            case "pay": {
                PayReq req = new PayReq();
                // The app id comes from config.xml, not from the page. The other fields are copied
                // as strings, missing ones become empty strings, and package defaults to
                // Sign=WXPay.
                req.appId = appId();
                req.partnerId = params.optString("partnerId");
                req.prepayId = params.optString("prepayId");
                req.packageValue = params.optString("package", "Sign=WXPay");
                req.nonceStr = params.optString("nonceStr");
                req.timeStamp = params.optString("timeStamp");
                req.sign = params.optString("sign");
                send(WeixinEvent.PAY, api.sendReq(req), callback);
                return true;
            }
            case "launchMiniProgram": {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = params.optString("userName");
                req.path = params.optString("path");
                // The mini-program type defaults to the release build when it is not given.
                req.miniprogramType = params.optInt("miniprogramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE);
                send(WeixinEvent.MINI_PROGRAM, api.sendReq(req), callback);
                return true;
            }
            default:
                // Unknown actions return false to report that they were not handled.
                return false;
        }
    }

    /**
     * sent is the SDK's answer to sendReq. Only then is a result awaited; otherwise the page gets
     * the default error with a message saying the WeChat request could not be sent.
     */
    private void send(int kind, boolean sent, CallbackWrapper callback) {
        if (sent) {
            WeixinEvent.await(kind, callback);
        } else {
            callback.defError("微信请求发送失败");
        }
    }
}
