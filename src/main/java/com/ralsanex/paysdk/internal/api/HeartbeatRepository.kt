/*
 * Sends one online-time heartbeat for the current session. It reads the open id and token, fails
 * at once when either is empty, and otherwise sends heartbeat and maps the reply to a
 * HeartbeatResult. That result is also logged.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.HeartbeatResult

/**
 * 在线时长心跳上报仓库。
 */
internal class HeartbeatRepository(
    private val net: NetEngine,
    private val session: SessionManager,
) {

    /**
     * 上报一次心跳。openId/token 为空时直接回调 PARTNER_OPENID_INVALID 且不发请求；
     * 成功后回调 [HeartbeatResult]。
     */
    fun report(callback: SdkCallback<HeartbeatResult>) {
        // Both values are read once into locals, so the check, the params and the log all use the
        // same snapshot.
        val openId = session.partnerOpenId
        val token = session.token
        if (openId.isEmpty() || token.isEmpty()) {
            callback.dispatchFailure(
                SdkException(
                    "PARTNER_OPENID_INVALID", "尚未登录，无法上报在线时长", SdkErrorCategory.AUTH,
                ),
            )
            return
        }
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["partnerOpenId"] = openId
        params["token"] = token
        val mappedCallback = mapCallback(
            callback,
            { Mappers.heartbeat(it) },
            {
                // Only the first four characters of the open id are logged, so "abcd1234" appears
                // as "abcd***".
                SdkLog.d(
                    "heartbeat ok: openId=${openId.take(4)}*** online=${it.onlineSecondsToday}s " +
                        "interval=${it.heartbeatIntervalSeconds}s",
                )
            },
        )
        // The NetCall from send is discarded, so the caller cannot cancel a heartbeat. No auto
        // notifyTokenInvalid flag is passed, so the default applies.
        net.send(
            "heartbeat", ApiFields.HEARTBEAT, params, idempotent = true,
            sender = { net.apiRef.heartbeat(it) },
            callback = mappedCallback,
        )
    }
}
