/*
 * Receives WeChat payment results through the SDK and reports them with WeixinEvent.postPay. As in
 * the login and share activity, onCreate creates the IWXAPI and hands it the launching intent,
 * onNewIntent forwards later ones, and the SDK answers by calling onResp, after which the activity
 * finishes.
 */
package com.mivania.mingyuanwisdomspace.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import timber.log.Timber;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
    this.setIntent(intent);
    wxapi.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    Timber.e("onReq() called with: req = [ %s ]", req.toString());
  }

  @Override
  public void onResp(BaseResp baseResp) {
    // Only payment responses are reported; any other type is dropped, though the activity still
    // finishes below.
    if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      switch (baseResp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
          // Success carries the response's returnKey; cancel maps to 999 and ERR_COMM to -1, the
          // same codes the login and share activity uses.
          String returnKey = ((PayResp) baseResp).returnKey;
          WeixinEvent.postPay(BaseResp.ErrCode.ERR_OK, returnKey);
          break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
          WeixinEvent.postPay(999, "取消支付");
          break;
        case BaseResp.ErrCode.ERR_COMM:
          WeixinEvent.postPay(-1, "支付失败");
          break;
        default:
          WeixinEvent.postPay(baseResp.errCode, baseResp.errStr);
          break;
      }
    }
    finish();
  }
}
