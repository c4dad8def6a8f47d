/*
 * Queries one page of the logged-in player's billing records. It checks the session, builds the
 * parameters, sends order/list through NetEngine and maps the raw reply to a BillPage before the
 * caller's callback receives it.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.model.BillPage

/** 账单记录查询仓库（order/list）。 */
internal class BillRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {

    /** 每页条数。 */
    val pageSize: Int = 20

    /**
     * 查询账单列表，页码最小为 1。未登录时直接回调失败且不发请求。
     */
    fun list(
        pageIndex: Int,
        callback: SdkCallback<BillPage>,
    ): NetCall {
        val openId = session.partnerOpenId
        // Both the open id and the token must be non-empty; otherwise the callback fails with an
        // AUTH error and no request is sent.
        if (openId.isEmpty() || session.token.isEmpty()) {
            callback.dispatchFailure(
                SdkException(
                    "PARTNER_OPENID_INVALID", "尚未登录，无法查询账单记录", SdkErrorCategory.AUTH,
                ),
            )
            // The returned NetCall is not tied to any request.
            return NetCall()
        }
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["gameId"] = config.gameId
        params["partnerOpenId"] = openId
        params["token"] = session.token
        // Page numbers below 1 are raised to 1, so 0 and -3 both send "1".
        params["pageIndex"] = pageIndex.coerceAtLeast(1).toString()
        params["pageSize"] = pageSize.toString()
        // The wrapper turns the raw reply into a BillPage with Mappers.bills before the caller
        // sees it.
        val mappedCallback = mapCallback(
            callback,
            { Mappers.bills(it) },
        )
        // This call also sets notifyTokenInvalid, handing that behaviour to NetEngine.
        return net.send(
            "order/list", ApiFields.ORDER_LIST, params, idempotent = true, sender = { net.apiRef.orderList(it) },
            callback = mappedCallback, notifyTokenInvalid = true,
        )
    }
}
