/*
 * Submits real-name verification and queries its status through NetEngine, caching the resulting
 * status in SessionManager. submit needs a non-empty partnerOpenId, trims and validates the name,
 * normalizes and validates the ID number, then sends them with common and device fields.
 * queryStatus needs both openId and token and sends a smaller parameter set. Both pass the raw
 * data through mapCallback, whose after-hook writes the status to the session before the caller
 * sees success. As a result, status() and needsRealname() read what the last successful call
 * cached, without any network.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.IdCard
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.RealnameResult

/**
 * 实名认证：提交与查询，结果缓存到 [SessionManager]。
 */
internal class RealnameRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {
    /**
     * Checks run in order (login, then name, then ID), and the first failure wins. For example, an
     * empty openId reports AUTH even when the name is also bad. Each early exit dispatches once
     * and sends nothing.
     */
    fun submit(realName: String, idCardNo: String, callback: SdkCallback<RealnameResult>) {
        val openId = session.partnerOpenId
        if (openId.isEmpty()) {
            callback.dispatchFailure(SdkException("PARTNER_OPENID_INVALID", "尚未登录，无法提交实名认证", SdkErrorCategory.AUTH))
            return
        }
        // The trimmed name is both the one validated and the one uploaded, so surrounding spaces
        // never reach the server.
        val name = realName.trim()
        if (!IdCard.isValidName(name)) {
            callback.dispatchFailure(SdkException.validation("姓名格式不正确：请填写与证件一致的真实姓名，不要含数字或符号"))
            return
        }
        // The normalized form, not the raw input, is validated and sent.
        val id = IdCard.normalize(idCardNo)
        if (!IdCard.isValid(id)) {
            callback.dispatchFailure(SdkException.validation("身份证号不合法：请核对 15 或 18 位号码、出生日期与末位校验码"))
            return
        }
        // 通用参数与设备字段随实名业务字段一起上送。
        val params = mutableParams().apply {
            putCommon(config)
            put("partnerOpenId", openId)
            put("realName", name)
            put("idCardNo", id)
            put("token", session.token)
            putDeviceFields(net.appContext)
        }
        // Passes false as the fourth argument where queryStatus passes true; NetEngine.send
        // decides what it means.
        net.send(
            "realname",
            ApiFields.REALNAME,
            params,
            false,
            { net.apiRef.realname(it) },
            mapCallback(callback, { Mappers.realname(it) }) { result ->
                session.markRealnamed(result.realnameStatus)
                // Only the first four characters of openId are logged, followed by a mask.
                SdkLog.i("realname submitted: openId=${openId.take(4)}*** status=${result.realnameStatus}")
            },
        )
    }

    /**
     * 查询实名认证状态，归一到 [RealnameResult]。
     * 采用 after-hook 回灌会话，仅在状态 != -1 时覆盖缓存，
     * 避免未知状态覆盖会话缓存里已有的值。
     */
    fun queryStatus(callback: SdkCallback<RealnameResult>) {
        val openId = session.partnerOpenId
        // Unlike submit, this also requires a non-empty token before sending.
        if (openId.isEmpty() || session.token.isEmpty()) {
            callback.dispatchFailure(SdkException("PARTNER_OPENID_INVALID", "尚未登录，无法查询实名状态", SdkErrorCategory.AUTH))
            return
        }
        val params = mutableParams().apply {
            put("channelKey", ChannelKey.value)
            put("partnerOpenId", openId)
            put("token", session.token)
        }
        net.send(
            "userInfo",
            ApiFields.REALNAME_STATUS,
            params,
            true,
            { net.apiRef.realnameStatus(it) },
            mapCallback(callback, { Mappers.realnameQuery(it) }) { result ->
                if (result.realnameStatus != LoginResult.REALNAME_UNKNOWN) {
                    session.markRealnamed(result.realnameStatus)
                }
                SdkLog.i("realname status queried: openId=${openId.take(4)}*** status=${result.realnameStatus}")
            },
        )
    }

    /** 当前会话缓存的实名状态。 */
    fun status(): Int = session.realnameStatus

    /** 状态为 0（未实名）时返回 true。 */
    fun needsRealname(): Boolean = status() == LoginResult.REALNAME_MISSING
}
