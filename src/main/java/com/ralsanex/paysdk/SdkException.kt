/*
 * Defines the SDK's single exception type: a string code, a category, an optional HTTP status, and
 * the derived `retryable` and `needRelogin` flags that callers branch on. The companion object
 * builds instances in three ways. Local factories cover SDK-side faults. `fromThrowable` sorts
 * thrown errors into TIMEOUT, NETWORK or PROTOCOL. `fromServer` turns a server business code into
 * a category and user-facing text, and keeps the raw server msg in `serverMessage`. `semanticCode`
 * chooses which of three response strings counts as the business code.
 */
package com.ralsanex.paysdk

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * SDK 统一异常。
 *
 * [code] 为服务端业务码或本文件下方常量组中的 SDK 本地码。
 */
class SdkException(
    val code: String,
    message: String,
    val category: SdkErrorCategory,
    val httpStatus: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * 服务端原始返回的 msg。
     *
     * 本地错误（非服务端返回）时为 null。
     */
    var serverMessage: String? = null
        /**
         * Only code in this module can set this after construction; `fromServer` is the only
         * factory here that fills it, so the other factories leave it null.
         */
        internal set

    /** 是否允许上层做一次快速重试（网络 / 超时 / 5xx）。 */
    val retryable: Boolean get() = category == SdkErrorCategory.NETWORK
            || category == SdkErrorCategory.TIMEOUT
            || category == SdkErrorCategory.PROTOCOL && httpStatus in 500..599

    /** 是否必须引导用户重新登录（SdkErrorCategory.AUTH / 业务码映射）。 */
    val needRelogin: Boolean get() = category == SdkErrorCategory.AUTH
            || code == PARTNER_TOKEN_INVALID
            || code == PARTNER_OPENID_INVALID

    /**
     * `serverMessage` is not included, so the log line shows only the user-facing text.
     */
    override fun toString(): String =
        "SdkException(code=$code, category=$category, http=$httpStatus, msg=$message)"

    /**
     * Codes are plain strings compared by equality, so local codes and server codes share one
     * namespace in `code`.
     */
    companion object {
        // ---- SDK 本地错误 ----
        const val LOCAL_NOT_INIT = "SDK_NOT_INITIALIZED"
        const val LOCAL_ALREADY_INIT = "SDK_ALREADY_INITIALIZED"
        const val LOCAL_VALIDATION = "SDK_INVALID_ARGUMENT"
        const val LOCAL_CANCELLED = "SDK_CANCELLED"
        const val LOCAL_NO_ACTIVITY = "SDK_NO_ACTIVITY"
        const val LOCAL_PAY_LAUNCHER = "SDK_PAY_LAUNCH_ERROR"
        const val LOCAL_PAY_CANCELLED = "SDK_PAY_CANCELLED"
        const val LOCAL_PAY_TIMEOUT = "SDK_PAY_RESULT_TIMEOUT"
        const val LOCAL_PAY_UNCONFIRMED = "SDK_PAY_UNCONFIRMED"
        const val LOCAL_PAY_SUPERSEDED = "SDK_PAY_SUPERSEDED"
        const val LOCAL_ORDER_REVOKED = "SDK_ORDER_REVOKED"
        /**
         * `fromThrowable` uses this code for both `ConnectException` and any other `IOException`;
         * only the message text tells them apart.
         */
        const val LOCAL_NETWORK = "SDK_NETWORK_ERROR"
        const val LOCAL_HTTP = "SDK_HTTP_ERROR"
        /**
         * `fromThrowable` gives this code to every throwable that is not an `IOException`, not
         * only to JSON parse failures.
         */
        const val LOCAL_PARSE = "SDK_PARSE_ERROR"
        /**
         * Produced only for `SocketTimeoutException`, which is the one case mapped to category
         * TIMEOUT.
         */
        const val LOCAL_TIMEOUT = "SDK_TIMEOUT"
        const val LOCAL_INTERRUPTED = "SDK_INTERRUPTED"

        // ---- 公参与渠道 ----
        const val PARTNER_PACKAGE_INVALID = "PARTNER_PACKAGE_INVALID"
        const val PARTNER_CHANNEL_DISABLED = "PARTNER_CHANNEL_DISABLED"
        /**
         * `fromServer` maps this code to AUTH, so `needRelogin` becomes true through the category
         * check rather than the code check.
         */
        const val PARTNER_GAME_KEY_MISSING = "PARTNER_GAME_KEY_MISSING"
        const val PARTNER_GAME_MISMATCH = "PARTNER_GAME_MISMATCH"
        const val PARTNER_ACCOUNT_CANCELLED = "PARTNER_ACCOUNT_CANCELLED"
        const val PARTNER_ORDER_NOT_FOUND = "PARTNER_ORDER_NOT_FOUND"
        const val PARTNER_REPLAY = "PARTNER_REPLAY"
        const val PARTNER_SIGN_ERROR = "PARTNER_SIGN_ERROR"

        // ---- 公参相关 ----
        const val PARTNER_TS_ERROR = "PARTNER_TS_ERROR"
        /**
         * These two codes make `needRelogin` true even if an exception carries them under a
         * non-AUTH category.
         */
        const val PARTNER_TOKEN_INVALID = "PARTNER_TOKEN_INVALID"
        const val PARTNER_OPENID_INVALID = "PARTNER_OPENID_INVALID"

        // ---- 业务（实名/防沉迷） ----
        const val PARTNER_REALNAME_ALREADY_DONE = "PARTNER_REALNAME_ALREADY_DONE"
        const val PARTNER_REALNAME_REQUIRED = "PARTNER_REALNAME_REQUIRED"
        const val PARTNER_REALNAME_NAME_INVALID = "PARTNER_REALNAME_NAME_INVALID"
        const val PARTNER_REALNAME_IDCARD_INVALID = "PARTNER_REALNAME_IDCARD_INVALID"
        /**
         * These prefixes are consulted only when the code is not in the fixed table and the server
         * msg is blank.
         */
        private const val NPPA_CODE_PREFIX = "nppa_verification."
        private const val REALNAME_SERVICE_CODE_PREFIX = "realNameAuthService."
        const val PARTNER_ANTI_ADDICTION_PAY_LIMIT = "PARTNER_ANTI_ADDICTION_PAY_LIMIT"

        // ---- 通用参数 ----
        const val PARTNER_PARAM_MISSING = "PARTNER_PARAM_MISSING"
        const val PARTNER_PARAM_INVALID = "PARTNER_PARAM_INVALID"

        /**
         * INTERNAL category keeps both `retryable` and `needRelogin` false.
         */
        fun notInit(): SdkException = SdkException(
            code = LOCAL_NOT_INIT,
            message = "RankPaySdk.init() 尚未调用",
            category = SdkErrorCategory.INTERNAL,
        )

        fun validation(msg: String): SdkException = SdkException(LOCAL_VALIDATION, msg, SdkErrorCategory.VALIDATION)

        /**
         * Also INTERNAL, so a cancelled request is never flagged for retry.
         */
        fun cancelled(msg: String = "请求已取消"): SdkException =
            SdkException(LOCAL_CANCELLED, msg, SdkErrorCategory.INTERNAL)

        /**
         * Branch order matters because `SocketTimeoutException` and `ConnectException` are both
         * `IOException` subclasses; putting the generic branch first would turn every timeout into
         * NETWORK. A null exception message in the ConnectException branch is shown as the text
         * "null".
         */
        fun fromThrowable(t: Throwable): SdkException = when (t) {
            is SocketTimeoutException -> SdkException(
                LOCAL_TIMEOUT, "请求超时，请检查网络后重试",
                SdkErrorCategory.TIMEOUT, cause = t,
            )
            is ConnectException -> SdkException(
                LOCAL_NETWORK, "无法连接服务器：${t.message}",
                SdkErrorCategory.NETWORK, cause = t,
            )
            is IOException -> SdkException(
                LOCAL_NETWORK, "网络异常：${t.message ?: t.javaClass.simpleName}",
                SdkErrorCategory.NETWORK, cause = t,
            )
            else -> SdkException(
                LOCAL_PARSE, "响应解析失败：${t.message ?: t.javaClass.simpleName}",
                SdkErrorCategory.PROTOCOL, cause = t,
            )
        }

        /**
         * 由服务端业务码构造异常。
         *
         * 已知业务码映射为固定文案；其余优先使用服务端 msg，msg 为空时按 code 前缀兜底，最后回退到 code。
         * 原始 msg 保留到 [SdkException.serverMessage]。
         *
         * @param code 服务端业务码
         * @param msg 服务端原始 msg
         * @param httpStatus HTTP 状态码
         */
        fun fromServer(code: String, msg: String, httpStatus: Int): SdkException {
            // Only the three listed codes yield AUTH; every other code, the four listed ones
            // included, yields BUSINESS. A server-built exception is therefore never NETWORK,
            // TIMEOUT or PROTOCOL, and its `retryable` is always false whatever `httpStatus` is.
            val category = when (code) {
                PARTNER_TOKEN_INVALID,
                PARTNER_OPENID_INVALID,
                PARTNER_GAME_KEY_MISSING,
                -> SdkErrorCategory.AUTH

                PARTNER_REPLAY,
                PARTNER_CHANNEL_DISABLED,
                PARTNER_SIGN_ERROR,
                PARTNER_TS_ERROR,
                -> SdkErrorCategory.BUSINESS

                else -> SdkErrorCategory.BUSINESS
            }
            // Known codes get fixed text that replaces whatever msg the server sent; some codes
            // here are matched as literals with no constant.
            val userMsg = when (code) {
                PARTNER_SIGN_ERROR -> "签名校验失败，请核对渠道 channelKey（由 Walle 分包写入）与登录状态（gameKey 由登录下发）"
                PARTNER_TS_ERROR -> "请求时间戳异常，请检查设备时间"
                PARTNER_REALNAME_ALREADY_DONE -> "该账号已完成实名认证，不能改为其他身份信息"
                PARTNER_GAME_MISMATCH -> "登录令牌所属游戏与请求 gameId 不一致，请检查配置或重新登录"
                PARTNER_PARAM_MISSING -> "必填参数缺失，请核对姓名与身份证号后重新提交"
                "PARTNER_GAME_NOT_ENABLED" -> "该游戏未在当前渠道启用或已下架，请联系运营"
                "PARTNER_GAMEID_MISMATCH" -> "游戏标识与登录账号不一致"
                "PARTNER_AMOUNT_MISMATCH" -> "下单金额与商品价格不一致"
                "PARTNER_PRODUCT_OFFLINE" -> "商品已下架"
                PARTNER_OPENID_INVALID -> "账号信息无效，请重新登录"
                PARTNER_PARAM_INVALID -> "上报参数不合法（数值必须是非负整数、字符串超长），请修正后重新上报"
                PARTNER_REALNAME_REQUIRED -> "账号尚未完成实名认证，无法充值"
                PARTNER_CHANNEL_DISABLED -> "渠道未启用或未配置，请联系运营"
                "PARTNER_CHANNEL_NOT_FOUND" -> "渠道不存在，请核对渠道 channelKey（由 Walle 分包写入）"
                PARTNER_REPLAY -> "请求已过期，请检查设备时间后重试"
                "PARTNER_PAY_PLATFORM_ERROR" -> "支付平台暂不可用"
                PARTNER_PACKAGE_INVALID -> "分包标识未登记或已停用，请核对 packageId 配置或联系运营"
                PARTNER_GAME_KEY_MISSING -> "登录令牌缺少游戏信息，请重新登录后重试"
                "PARTNER_GAME_MISSING" -> "请求未携带 gameId，请在 SdkConfig 中配置 gameId"
                PARTNER_TOKEN_INVALID -> "登录已过期，请重新登录"
                PARTNER_ACCOUNT_CANCELLED -> "账号已注销或被禁用，如需恢复请联系客服"
                PARTNER_ANTI_ADDICTION_PAY_LIMIT -> "已达未成年人消费限额，无法充值"
                PARTNER_ORDER_NOT_FOUND -> "订单不存在"
                "PARTNER_ORDER_FORBIDDEN" -> "无权操作该订单"
                "PARTNER_PRODUCT_NOT_FOUND" -> "商品未登记"
                "PARTNER_PAYTYPE_NOT_SUPPORTED" -> "该支付方式未开通"
                PARTNER_REALNAME_IDCARD_INVALID -> "身份证号校验未通过，请核对出生日期与末位校验码"
                PARTNER_REALNAME_NAME_INVALID -> "姓名格式不正确，请填写与证件一致的真实姓名"

                else -> {
                    // A whitespace-only msg counts as absent and falls through to the prefix
                    // fallback.
                    val hasServerMsg = msg.isNotBlank()
                    // 优先使用服务端文案
                    if (hasServerMsg) {
                        msg
                    } else {
                        // 兜底：按 code 前缀映射
                        when {
                            // For example, code `realNameAuthService.check` with msg "" gets the
                            // realname-mismatch text, while an unknown code with blank msg is
                            // shown as the code itself.
                            code.startsWith(REALNAME_SERVICE_CODE_PREFIX) ->
                                "实名信息核验未通过，请核对姓名与身份证号"
                            code.startsWith(NPPA_CODE_PREFIX) -> "实名认证服务暂时不可用，请稍后重试"
                            // 未知码：最后一道兜底用 code 原样
                            else -> code
                        }
                    }
                }
            }
            // `httpStatus` is stored so `toString` can report it; `retryable` does not use it here
            // because the category is never PROTOCOL.
            val e = SdkException(code, userMsg, category, httpStatus = httpStatus)
            // 原始 msg 一律留存
            e.serverMessage = msg
            // `serverMessage` is set before return, so callers can read the raw msg even when
            // `userMsg` replaced it.
            return e
        }

        /**
         * Priority runs errorCode, then msg if it looks like a code, then code. For example,
         * `("500", "PARTNER_REPLAY", "")` returns `PARTNER_REPLAY`, and `("500", "失败", "")`
         * returns "500".
         */
        internal fun semanticCode(code: String, msg: String, errorCode: String): String {
            if (errorCode.isNotBlank()) return errorCode
            if (isErrorCodeShape(msg)) return msg
            return code
        }

        /**
         * A value qualifies only if it is longer than 3 characters, uses only ASCII letters,
         * digits, `_` or `.`, and contains at least one `_` or `.`. So "ok" and "1.5" fail, while
         * "v1.2" and "PARTNER_REPLAY" pass.
         */
        private fun isErrorCodeShape(value: String): Boolean {
            if (value.length <= 3) return false
            return value.all { it == '_' || it == '.' || it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' } &&
                (value.contains('_') || value.contains('.'))
        }
    }
}
