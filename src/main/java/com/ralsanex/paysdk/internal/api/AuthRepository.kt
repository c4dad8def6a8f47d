/*
 * Builds request parameters for sending an SMS code, logging in by SMS or password, checking the
 * token and logging out on the server, then hands each to NetEngine.send along with an endpoint
 * name, a field set, a request lambda on net.apiRef and a callback adapted through mapCallback.
 * Input checks run first and fail the callback without making a request. Token checks read the
 * shared SessionManager and write back to it: a valid answer with an expire time updates the
 * stored expiry, and an invalid one calls notifyExpired. renewProactively runs a non-forced
 * checkToken and reports false only for failures whose needRelogin is set.
 */
package com.ralsanex.paysdk.internal.api

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Json
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.TokenCheckResult

/**
 * 鉴权相关仓库：发短信 / 登录 / 校验 token / 服务端注销。
 */
internal class AuthRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) : PaySessionSource {

    // --- 短信验证码 ---
    fun sendSmsCode(
        tel: String,
        sendToken: String = config.sendTokenProvider?.invoke().orEmpty(),
        callback: SdkCallback<String>,
    ) {
        // A bad number fails the callback at once. The sendToken default is still evaluated from
        // config.sendTokenProvider at call time, and a missing provider gives an empty string.
        if (!isPhone(tel)) {
            callback.dispatchFailure(SdkException.validation("手机号格式不正确"))
            return
        }
        val params = mutableParams().apply {
            putCommon(config)
            put("tel", tel.trim())
            put("sendToken", sendToken)
        }
        // smsTokenOf turns the server data into the String that the caller's callback receives.
        net.send(
            "send_sms_code",
            ApiFields.SEND_SMS_CODE,
            params,
            false,
            { net.apiRef.sendSmsCode(it) },
            mapCallback(callback, ::smsTokenOf),
            false,
        )
    }

    // --- 短信验证码登录 ---
    fun loginBySms(
        tel: String,
        smsCode: String,
        smsToken: String,
        serverId: String,
        callback: SdkCallback<LoginResult>,
    ) {
        if (!isPhone(tel)) {
            callback.dispatchFailure(SdkException.validation("手机号格式不正确"))
            return
        }
        // isBlank rejects whitespace-only values too, so a code of "  " fails here.
        if (smsCode.isBlank() || smsToken.isBlank()) {
            callback.dispatchFailure(SdkException.validation("验证码与 smsToken 不能为空"))
            return
        }
        // SMS login sends an empty password, and password login below sends an empty smsCode and
        // smsToken, so both paths share one request shape.
        login("SMS", tel, "", smsCode, smsToken, serverId, callback)
    }

    // --- 密码登录 ---
    fun loginByPassword(
        tel: String,
        rawPassword: String,
        serverId: String,
        callback: SdkCallback<LoginResult>,
    ) {
        if (!isPhone(tel)) {
            callback.dispatchFailure(SdkException.validation("手机号格式不正确"))
            return
        }
        if (rawPassword.isBlank()) {
            callback.dispatchFailure(SdkException.validation("密码不能为空"))
            return
        }
        login("PWD", tel, rawPassword, "", "", serverId, callback)
    }

    /**
     * Every login field is always sent, with unused ones left empty. Mappers.login receives
     * loginType and tel along with the response data to build the LoginResult. The success log
     * keeps only the first four characters of partnerOpenId. This is the only call here that adds
     * a packageId header.
     */
    private fun login(
        loginType: String,
        tel: String,
        password: String,
        smsCode: String,
        smsToken: String,
        serverId: String,
        callback: SdkCallback<LoginResult>,
    ) {
        val params = mutableParams().apply {
            putCommon(config)
            put("loginType", loginType)
            put("tel", tel.trim())
            put("password", password)
            put("smsCode", smsCode)
            put("smsToken", smsToken)
            put("serverId", serverId)
            put("gameId", config.gameId)
        }
        net.send(
            "login",
            ApiFields.LOGIN,
            params,
            false,
            { net.apiRef.login(it) },
            mapCallback(
                callback,
                mapper = { data -> Mappers.login(data, loginType, tel) },
                after = { r ->
                    SdkLog.i("login success: type=$loginType openId=${r.partnerOpenId.take(4)}***")
                },
            ),
            false,
            unsignedExtras = mapOf("packageId" to PackageId.value),
        )
    }

    // --- 校验 token（无效时通过 session.notifyExpired 通知）---
    fun checkToken(
        force: Boolean,
        callback: SdkCallback<TokenCheckResult>,
    ): NetCall {
        // There are three outcomes. With no local token, the callback fails at once with an AUTH
        // error. A non-forced check, when the session does not ask for proactive renewal, reports
        // valid with an empty expireTime and reason, without any request. Otherwise the server is
        // asked. The first two cases return a new NetCall that is not tied to any request.
        val token = session.token
        if (token.isEmpty()) {
            callback.dispatchFailure(
                SdkException(
                    "PARTNER_TOKEN_INVALID",
                    "本地无令牌，请先登录",
                    SdkErrorCategory.AUTH,
                ),
            )
            return NetCall()
        }
        // 非强制且无需主动续期 → 跳过网络调用
        if (!force && !session.shouldRenewProactively()) {
            callback.dispatchSuccess(
                TokenCheckResult(valid = true, token = token, expireTime = "", reason = ""),
            )
            return NetCall()
        }
        // Unlike sending and login, there is no putCommon here, and gameId comes from
        // session.loginGameId rather than config.gameId.
        val params = mutableParams().apply {
            put("channelKey", ChannelKey.value)
            put("gameId", session.loginGameId)
            put("token", token)
        }
        return net.send(
            "token/check",
            ApiFields.TOKEN_CHECK,
            params,
            true,
            { net.apiRef.checkToken(it) },
            mapCallback(
                callback,
                mapper = { data -> Mappers.tokenCheck(data) },
                after = { r ->
                    if (r.valid) {
                        // An empty expireTime leaves the stored expiry as it was.
                        if (r.expireTime.isNotEmpty()) session.updateExpire(r.expireTime)
                    } else {
                        SdkLog.w("token invalid: ${r.reason}")
                        // A blank server reason is replaced by the default relogin message before
                        // the session is notified.
                        session.notifyExpired(
                            SdkException(
                                "PARTNER_TOKEN_INVALID",
                                r.reason.ifEmpty { "登录已过期，请重新登录" },
                                SdkErrorCategory.AUTH,
                            ),
                        )
                    }
                },
            ),
        )
    }

    /** 主动续期（[PaySessionSource] 契约） */
    override fun renewProactively(onDone: (Boolean) -> Unit): NetCall =
        checkToken(
            force = false,
            callback = SdkCallback.of(
                onOk = { onDone(true) },
                onErr = { e ->
                    SdkLog.d("proactive renew skipped: ${e.code}")
                    // 仅需重新登录的失败返回 false，其余失败放行
                    onDone(!e.needRelogin)
                },
            ),
        )

    // --- 服务端注销 ---
    fun logout(partnerOpenId: String, token: String, callback: SdkCallback<Unit>) {
        // The token comes from the caller rather than session.token, and the response data is
        // mapped to Unit and dropped.
        val params = mutableParams().apply {
            put("channelKey", ChannelKey.value)
            put("partnerOpenId", partnerOpenId)
            put("token", token)
        }
        // notifyTokenInvalid = false is passed explicitly here, while the other calls leave that
        // argument at its default.
        net.send(
            "logout",
            ApiFields.LOGOUT,
            params,
            true,
            { net.apiRef.logout(it) },
            mapCallback(
                callback,
                mapper = {},
                after = { SdkLog.i("logout revoked server-side token: openId=${partnerOpenId.take(4)}***") },
            ),
            notifyTokenInvalid = false,
        )
    }

    // --- 工具 ---
    private fun isPhone(tel: String): Boolean = PHONE_RE.matches(tel.trim())

    private companion object {
        // An 11-digit number made of 1, then a digit from 3 to 9, then nine digits. For example,
        // "13812345678" matches, while "12812345678" and "1381234567" do not.
        val PHONE_RE = Regex("^1[3-9]\\d{9}$")
    }
}

/*
 * Helpers that fill the string parameter maps the repositories send, and pull the SMS token out of
 * a server reply. A caller starts with mutableParams and adds shared fields with putCommon and
 * device fields with putDeviceFields; both overwrite any keys already present.
 */

/** 新建空 params。 */
internal fun mutableParams(): MutableMap<String, String> = mutableMapOf()

/**
 * 写入 channelKey 与 version。
 * @param withSdkVersion true 时同时写入 sdkVersionCode / sdkVersionName。
 */
internal fun MutableMap<String, String>.putCommon(config: SdkConfig, withSdkVersion: Boolean = true) {
    this["channelKey"] = ChannelKey.value
    // Passing false leaves out both SDK version keys, while channelKey and version are written
    // either way.
    if (withSdkVersion) {
        this["sdkVersionCode"] = config.sdkVersionCode
        this["sdkVersionName"] = config.sdkVersionName
    }
    this["version"] = config.packageVersion
}

/** 写入设备字段：chId、imei/reallyImei、androidid、oaid。 */
internal fun MutableMap<String, String>.putDeviceFields(context: Context, chId: String = "") {
    // The device key is read once and stored under both imei and reallyImei, so the two fields
    // always carry the same value.
    val deviceId = DeviceInfo.deviceKey(context)
    this["chId"] = chId
    this["imei"] = deviceId
    this["reallyImei"] = deviceId
    this["androidid"] = DeviceInfo.androidId(context)
    this["oaid"] = DeviceInfo.oaid()
}

/**
 * 从短信接口返回中取出 smsToken：优先对象中的 smsToken / token 字段，
 * 其次为原始字符串本身；均为空时抛出缺少数据异常。
 */
internal fun smsTokenOf(data: JsonElement): String {
    // A JSON object is used as is, a string primitive is trimmed and parsed as JSON, and any other
    // element gives no object.
    val obj: JsonObject? = when {
        data.isJsonObject -> data.asJsonObject
        data.isJsonPrimitive -> Json.parseObject(runCatching { data.asString.trim() }.getOrDefault(""))
        else -> null
    }
    // smsToken wins; token is read only when smsToken comes back empty.
    val token = obj?.let { Json.str(it, "smsToken").ifEmpty { Json.str(it, "token") } }
    // With no usable field, a plain string reply such as " abc " becomes the token itself, trimmed
    // to "abc".
    val resolved = (token ?: "").ifEmpty {
        if (data.isJsonPrimitive) runCatching { data.asString.trim() }.getOrDefault("") else ""
    }
    if (resolved.isEmpty()) throw missingData("smsToken")
    return resolved
}
