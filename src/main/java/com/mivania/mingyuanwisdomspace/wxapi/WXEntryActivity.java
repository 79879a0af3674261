/*
 * Receives the callbacks that the WeChat SDK routes back to the app and turns them into
 * WeixinEvent posts. onCreate builds an IWXAPI for the plugin's app id and hands it the launching
 * intent, and onNewIntent passes later intents to the same instance; the SDK then calls onReq or
 * onResp here. onResp sorts responses into login, mini program and share results, mapping cancel
 * to 999 and denial to -1, and always finishes the activity afterwards.
 */
package com.mivania.mingyuanwisdomspace.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  /**
   * Created once in onCreate and reused by onNewIntent, so onNewIntent depends on onCreate having
   * run first.
   */
  private IWXAPI wxapi;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    wxapi = WXAPIFactory.createWXAPI(this, WeixinPlugin.appId());
    wxapi.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent keeps getIntent in step with the response now being handled.
    this.setIntent(intent);
    wxapi.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    Timber.e("onReq() called with: req = [ %s ]", req.toString());
  }

  @Override
  public void onResp(BaseResp resp) {
    int type = resp.getType();
    switch (type) {
      case ConstantsAPI.COMMAND_SENDAUTH:
        SendAuth.Resp response = (SendAuth.Resp) resp;
        switch (response.errCode) {
          case BaseResp.ErrCode.ERR_OK:
            // On success the four login fields go into one JSON object; a failed put is only
            // logged, and the partly filled object is still posted.
            JSONObject object = new JSONObject();
            try {
              object.put("code", response.code);
              object.put("state", response.state);
              object.put("lang", response.lang);
              object.put("country", response.country);
            } catch (JSONException exception) {
              exception.printStackTrace();
            }
            WeixinEvent.postAuth(BaseResp.ErrCode.ERR_OK, object);
            break;
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            WeixinEvent.postAuth(-1, "拒绝授权");
            break;
          case BaseResp.ErrCode.ERR_USER_CANCEL:
            WeixinEvent.postAuth(999, "取消授权");
            break;
          default:
            Timber.e("code:%s,message:%s", response.errCode, response.errStr);
            WeixinEvent.postAuth(response.errCode, response.errStr);
        }
        break;
      case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
        WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
        WeixinEvent.postMiniProgram(launchMiniProgramResp.extMsg);
        break;
      default:
        // any other response type is treated as a share result
        switch (resp.errCode) {
          case BaseResp.ErrCode.ERR_OK:
            WeixinEvent.postShare(BaseResp.ErrCode.ERR_OK, "分享成功");
            // Share outcomes also go out as a local broadcast whose action is ShareHandler's
            // canonical class name, carrying the same code under the "code" extra.
            sendBroadcast(BaseResp.ErrCode.ERR_OK);
            break;
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            WeixinEvent.postShare(-1, "分享失败");
            sendBroadcast(-1);
            break;
          case BaseResp.ErrCode.ERR_USER_CANCEL:
            WeixinEvent.postShare(999, "取消分享");
            sendBroadcast(999);
            break;
          default:
            Timber.e("code:%s,message:%s", resp.errCode, resp.errStr);
            WeixinEvent.postShare(resp.errCode, resp.errStr);
            // An unlisted error posts its raw code to WeixinEvent but broadcasts -1, so broadcast
            // receivers only ever see ERR_OK, -1 or 999.
            sendBroadcast(-1);
        }
        break;
    }
    // Runs after every response type, so the activity closes once the result has been posted.
    finish();
  }

  private void sendBroadcast(int code) {
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(ShareHandler.class.getCanonicalName())
            .putExtra("code", code));
  }
}
