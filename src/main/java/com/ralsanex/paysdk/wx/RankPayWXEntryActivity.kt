/*
 * Receives WeChat's callback intent, hands it to the shared IWXAPI and forwards pay results to
 * WxResultBus. The activity finishes itself on every path.
 */
package com.ralsanex.paysdk.wx

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralsanex.paysdk.internal.util.SdkLog
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信支付回调入口的基类。 */
open class RankPayWXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The api the launcher sent the request with, built with the server's app id when one
        // came, is used first. Without it the api is fetched only when an app id is configured;
        // an empty id or a failed creation gives null, and the activity closes.
        val api: IWXAPI? = WxApiHolder.current() ?: WxPayLauncher.WxConfig.wxAppId.takeIf { it.isNotEmpty() }?.let { WxApiHolder.get(this, it) }
        if (api == null) {
            SdkLog.w("WXEntryActivity: 微信 API 不可用，直接结束")
            finish()
            return
        }
        try {
            // An intent the api does not recognise gives false and no callback, so it closes here.
            val handled = api.handleIntent(intent, object : IWXAPIEventHandler {
                override fun onReq(req: BaseReq?) = finish()
                override fun onResp(resp: BaseResp?) {
                    // Only COMMAND_PAY_BY_WX responses are forwarded, with their error code and
                    // text. The activity finishes after any response.
                    if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) WxResultBus.deliver(resp.errCode, resp.errStr)
                    finish()
                }
            })
            if (!handled) finish()
        } catch (e: Exception) {
            SdkLog.e("handleIntent failed: ${e.javaClass.simpleName}", e)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the newest one. This method does not
        // call handleIntent itself.
        setIntent(intent)
    }
}
