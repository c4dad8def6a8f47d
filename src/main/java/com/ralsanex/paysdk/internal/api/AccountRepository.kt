/*
 * Sends a server-side cancellation for the logged-in account. It reads partnerOpenId and token
 * from SessionManager and hands the request to NetEngine.send as the cancelAccount call. The local
 * session is left as it is.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.SdkLog

internal class AccountRepository(
    private val net: NetEngine,
    private val session: SessionManager
) {

    /**
     * 服务器侧注销当前账号。未登录（openId 或 token 为空）时直接回调失败；
     * 本处只调用注销接口，不清理本地会话。
     */
    fun cancel(callback: SdkCallback<Unit>) {
        val openId = session.partnerOpenId
        val token = session.token
        // Both credentials are checked before any field is built. If either is empty, the callback
        // fails with PARTNER_OPENID_INVALID in the AUTH category, and the return means send is
        // never reached.
        if (openId.isEmpty() || token.isEmpty()) {
            callback.dispatchFailure(
                SdkException("PARTNER_OPENID_INVALID", "尚未登录，无法注销账号",
                    SdkErrorCategory.AUTH)
            )
            return
        }
        val fields = mutableParams()
        fields["channelKey"] = ChannelKey.value
        fields["partnerOpenId"] = openId
        fields["token"] = token
        net.send(
            "cancelAccount", ApiFields.CANCEL, fields, true,
            { f -> net.apiRef.cancelAccount(f) },
            mapCallback(callback, { }, {
                // Success carries Unit. The log shows only the first four characters of openId, so
                // "ab12xyz" appears as "ab12***".
                SdkLog.i("account cancelled on server side: openId=${openId.take(4)}***")
            })
        )
    }
}
