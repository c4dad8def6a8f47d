/*
 * Fetches the channel's init configuration and keeps the latest result in memory. refresh sends
 * init, maps the reply to a PartnerInitResult, stores it and saves its gameKey to the session. The
 * getters read that cached value. Until a refresh has stored a result, they fall back to null, an
 * empty list or false.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.PartnerInitResult

/**
 * 初始化仓库；缓存最近一次 /init 返回的配置。
 */
internal class InitRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {
    /**
     * Volatile, so a result written in the success hook is visible to getters read on other
     * threads.
     */
    @Volatile
    private var cached: PartnerInitResult? = null

    /** 最近一次 /init 返回的结果。未拉取前 null。 */
    val lastResult: PartnerInitResult? get() = cached

    /** 最近一次下发的实名配置。未拉到 init 前 null。 */
    val realnameEnabled: Boolean? get() = cached?.realnameEnabled

    /** 已开通的支付渠道。未拉到 init 前返回空列表。 */
    val payTypes: List<String> get() = cached?.payTypes ?: emptyList()

    /** 渠道是否开启账号密码登录。未拉到 init 前按未开启处理。 */
    val pwdLoginEnabled: Boolean get() = cached?.pwdLoginEnabled == true

    /**
     * 拉取一次 /init，缓存结果并保存 gameKey。
     */
    fun refresh(callback: SdkCallback<PartnerInitResult>) {
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["gameId"] = config.gameId
        val mappedCallback = mapCallback(
            callback,
            { Mappers.initConfig(it) },
            { result ->
                cached = result
                // The result is cached before the gameKey is saved, so lastResult already holds
                // the new result when the session is updated.
                session.saveGameKey(result.gameKey)
                SdkLog.i(
                    "init config: realname=${result.realnameEnabled} " +
                        "antiAddiction=${result.antiAddictionEnabled} ad=${result.adEnabled} " +
                        "wechatLogin=${result.wechatLoginEnabled} payTypes=${result.payTypes} " +
                        "forceUpdate=${result.forceUpdateVersion} pwdLogin=${result.pwdLoginEnabled}",
                )
            },
        )
        // The NetCall is not returned, so callers cannot cancel a refresh.
        net.send(
            "init", ApiFields.INIT, params, idempotent = true,
            sender = { net.apiRef.initConfig(it) },
            callback = mappedCallback, false,
        )
    }
}
