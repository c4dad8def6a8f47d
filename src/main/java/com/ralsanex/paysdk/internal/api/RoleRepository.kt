/*
 * Reports role info. It normalizes the RoleReport, rejects missing or invalid fields, requires
 * openId and token, then sends the role's wire values merged with session and config fields. The
 * mapper ignores the response data and yields Unit, so callers learn only success or failure, and
 * the after-hook just logs.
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
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.RoleReport

/**
 * 角色信息上报 [RoleReport]，gameId、partnerOpenId、token、version、channelKey
 * 由本类补齐。
 */
internal class RoleRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {
    fun report(role: RoleReport, callback: SdkCallback<Unit>) {
        // 发请求前先归一角色入参，并做必填与合法性校验。
        val role = role.normalized()
        // Field validation runs before the login check, so a missing field is reported as a
        // validation error even when the user is logged out.
        role.missingRequired()?.let {
            callback.dispatchFailure(SdkException.validation("角色上报缺少必填字段：$it"))
            return
        }
        role.invalidField()?.let {
            callback.dispatchFailure(SdkException.validation("角色上报参数不合法：$it"))
            return
        }
        val openId = session.partnerOpenId
        val token = session.token
        if (openId.isEmpty() || token.isEmpty()) {
            callback.dispatchFailure(SdkException("PARTNER_OPENID_INVALID", "尚未登录，无法上报角色信息", SdkErrorCategory.AUTH))
            return
        }
        val params = mutableParams().apply {
            put("channelKey", ChannelKey.value)
            put("gameId", session.loginGameId)
            put("partnerOpenId", openId)
            // Because of put order, wireValues keys that match channelKey, gameId or partnerOpenId
            // replace them. Token and version are put last, so they always keep the session and
            // config values.
            putAll(role.wireValues())
            put("token", token)
            put("version", config.packageVersion)
        }
        net.send(
            "roleReport",
            ApiFields.ROLE,
            params,
            true,
            { net.apiRef.roleReport(it) },
            mapCallback(callback, { }) {
                SdkLog.i("role reported: openId=${openId.take(4)}*** ${role.summary()}")
            },
        )
    }
}
