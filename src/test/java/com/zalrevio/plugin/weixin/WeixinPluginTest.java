/*
 * Runs the Weixin plugin against the WeChat open SDK, with the tests taking WeChat's part. start
 * can install a package named com.tencent.mm that carries the certificate the SDK checks. answer
 * turns an SDK response into the intent WeChat would send and runs the app's entry activity on it.
 * Each test first calls an action (auth, share, pay or launchMiniProgram), then answers it with a
 * chosen error code, and compares the call's first result. Code 0 gives a success pair, user
 * cancel gives 999, and other codes give either -1 with a fixed message or their own code with
 * errStr.
 */
package com.zalrevio.plugin.weixin;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.mivania.mingyuanwisdomspace.wxapi.WXEntryActivity;
import com.mivania.mingyuanwisdomspace.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.WeixinPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The tests do WeChat's part: installed, and answering through the SDK's own message intents. */
@RunWith(RobolectricTestRunner.class)
public class WeixinPluginTest {
    /** The certificate that the SDK expects of the WeChat app. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Set by start and read by every helper, so each test calls start before anything else.
     */
    private DaemonActivity app;

    private void start(boolean wechatInstalled) throws Exception {
        app = AppStart.launch();
        if (wechatInstalled) {
            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            // With start(false) no such package exists, and the requests in the last test are
            // answered with "微信请求发送失败" instead of reaching WeChat.
            wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
            wechat.applicationInfo = new ApplicationInfo();
            wechat.applicationInfo.packageName = wechat.packageName;
            wechat.applicationInfo.metaData = new Bundle();
            wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                    "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
            // Installing through the shadow package manager makes the package visible to lookups
            // made through app's PackageManager.
            shadowOf(app.getPackageManager()).installPackage(wechat);
        }
    }

    /** WeChat's answer, delivered to the activity as the SDK sends it; returns the activity. */
    private Activity answer(BaseResp resp, Class<? extends Activity> entry) throws Exception {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields as the SDK sends them, so the entry activity reads
        // back the same type: a SendAuth.Resp arrives as an auth answer, a PayResp as a pay
        // answer.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The content carries the app id that WeixinPlugin uses, so the message is addressed to
        // this app.
        args.content = "weixin://sendresp?appid=" + WeixinPlugin.appId();
        // send starts an activity from app; Robolectric records that intent instead of running it,
        // and the next line takes it from the shadow.
        assertTrue(MMessageActV2.send(app, args));
        // WeChat marks the intents that it sends.
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup creates, starts and resumes the entry activity with that intent; after settle the
        // activity must be finishing, whatever the response was.
        Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
        AppStart.settle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private String authWith(int errCode, String errStr) throws Exception {
        // The action is called before the answer, since the answer goes to this call's pending
        // callback; results(call).get(0) is its first delivery.
        String call = call(app, "Weixin", "auth", "[{\"state\":\"s1\"}]");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.code = "C0DE";
        resp.state = "s1";
        resp.lang = "zh_CN";
        resp.country = "CN";
        answer(resp, WXEntryActivity.class);
        return results(call).get(0);
    }

    @Test
    public void loginResults() throws Exception {
        start(true);
        // Code 0 gives [0, {...}] with code, state, lang and country; ERR_AUTH_DENIED is reported
        // as -1 with a fixed message, cancel as 999, and ERR_UNSUPPORT keeps its own code -5 and
        // the errStr "unsupported".
        assertEquals("1 false [0, {\"code\":\"C0DE\",\"state\":\"s1\",\"lang\":\"zh_CN\",\"country\":\"CN\"}]", authWith(0, null));
        assertEquals("9 false {\"code\":-1,\"message\":\"拒绝授权\"}", authWith(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertEquals("9 false {\"code\":999,\"message\":\"取消授权\"}", authWith(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("9 false {\"code\":-5,\"message\":\"unsupported\"}", authWith(BaseResp.ErrCode.ERR_UNSUPPORT, "unsupported"));
    }

    /** Whether ShareHandler still waits for WXEntryActivity's broadcast (a test broadcast ends it). */
    private boolean shareHandlerWaits() {
        // sendBroadcast returns true only when a registered receiver matches the intent, here by
        // the action named after ShareHandler's canonical class name.
        return LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ShareHandler.class.getCanonicalName()));
    }

    private String shareWith(int errCode) throws Exception {
        String call = call(app, "Weixin", "share", "[{\"scene\":1,\"url\":\"https://example.org/\",\"title\":\"T\"}]");
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // errStr is "failed" for every case, but only ERR_SENT_FAILED shows it in the result; the
        // other errors use fixed messages.
        resp.errStr = "failed";
        answer(resp, WXEntryActivity.class);
        return results(call).get(0);
    }

    @Test
    public void shareResultsReachThePageAndShareHandler() throws Exception {
        start(true);
        assertEquals("1 false [0, \"分享成功\"]", shareWith(0));
        // Checked after success and after each error alike, so no outcome leaves ShareHandler's
        // receiver registered.
        assertFalse(shareHandlerWaits());
        assertEquals("9 false {\"code\":999,\"message\":\"取消分享\"}", shareWith(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertFalse(shareHandlerWaits());
        assertEquals("9 false {\"code\":-1,\"message\":\"分享失败\"}", shareWith(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertFalse(shareHandlerWaits());
        assertEquals("9 false {\"code\":-3,\"message\":\"failed\"}", shareWith(BaseResp.ErrCode.ERR_SENT_FAILED));
        assertFalse(shareHandlerWaits());
    }

    private String payWith(int errCode) throws Exception {
        String call = call(app, "Weixin", "pay", "[{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}]");
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = "bad sign";
        // The returnKey is what a successful pay hands back, "1 false [0, \"RK\"]"; the errStr
        // "bad sign" appears only for ERR_SENT_FAILED.
        resp.returnKey = "RK";
        answer(resp, WXPayEntryActivity.class);
        return results(call).get(0);
    }

    @Test
    public void payResults() throws Exception {
        start(true);
        assertEquals("1 false [0, \"RK\"]", payWith(0));
        assertEquals("9 false {\"code\":999,\"message\":\"取消支付\"}", payWith(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("9 false {\"code\":-1,\"message\":\"支付失败\"}", payWith(BaseResp.ErrCode.ERR_COMM));
        assertEquals("9 false {\"code\":-3,\"message\":\"bad sign\"}", payWith(BaseResp.ErrCode.ERR_SENT_FAILED));

        // Another response type reaching the pay activity posts nothing.
        String pay = call(app, "Weixin", "pay", "[{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}]");
        // The pay entry activity still finishes, as answer asserts, but the pending pay callback
        // gets no result.
        answer(new SendAuth.Resp(), WXPayEntryActivity.class);
        assertEquals(Collections.emptyList(), results(pay));
    }

    @Test
    public void miniProgramResult() throws Exception {
        start(true);
        String call = call(app, "Weixin", "launchMiniProgram", "[{\"userName\":\"gh_1\",\"path\":\"/index\"}]");
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        // extMsg is handed over as a string, so it arrives JSON-escaped inside the success pair
        // and not as an object.
        resp.extMsg = "{\"from\":\"mini\"}";
        answer(resp, WXEntryActivity.class);
        assertEquals(Collections.singletonList("1 false [0, \"{\\\"from\\\":\\\"mini\\\"}\"]"), results(call));
    }

    @Test
    public void requestThatWeChatRefusesAnswersAnError() throws Exception {
        // Without the installed package, auth and share answer the error at once, with no answer
        // step.
        start(false);
        assertEquals(Collections.singletonList("9 false {\"code\":999,\"message\":\"微信请求发送失败\"}"),
                results(call(app, "Weixin", "auth", "[{}]")));
        assertEquals(Collections.singletonList("9 false {\"code\":999,\"message\":\"微信请求发送失败\"}"),
                results(call(app, "Weixin", "share", "[{\"text\":\"hi\"}]")));
    }
}
