/*
 * Holds the gateway, game, network, pinning, payment-polling and event-batching settings as
 * read-only properties that only the nested Builder can create. Callers start from builder() or
 * builder(url), chain setters that each return the same Builder, and then call build(). build()
 * checks gameId, sdkVersionCode and the URL scheme, normalizes the base URL, and copies every
 * field into the config. The retry, pay-polling and event setters clamp out-of-range input instead
 * of rejecting it, while timeouts are stored as given. redact() produces a log line that reports
 * wxAppId only as set or unset.
 */
package com.ralsanex.paysdk

/**
 * SDK 初始化配置（builder 风格，Java / Kotlin 均可用）。
 */
class SdkConfig private constructor(
    /** 网关根地址（已去掉末尾的 "/" 和 "/partner"） */
    val baseUrl: String,
    /** 游戏标识（必填） */
    val gameId: String,
    /** SDK 版本号 */
    val sdkVersionCode: String,
    /** SDK 版本名 */
    val sdkVersionName: String,
    /** 包版本 */
    val packageVersion: String,
    /** 调试模式 */
    val debug: Boolean,
    /**
     * 放行非 HTTPS baseUrl。
     * 默认 false。
     */
    val allowHttp: Boolean,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
    val writeTimeoutMs: Int,
    val retryMaxAttempts: Int,
    /** 是否采集设备标识 */
    val collectDeviceId: Boolean,
    /** 悬浮球是否启用 */
    val floatingBall: Boolean,
    /** 实名认证弹窗是否启用 */
    val realnameDialog: Boolean,
    /** 在线时长心跳是否启用 */
    val heartbeatEnabled: Boolean,
    /** SHA-256 SPKI pin（Base64） */
    val pinnedSpkiSha256: List<String>,
    /** 微信 AppID。空=未设置 */
    val wxAppId: String,
    /** 微信支付结果轮询间隔（ms） */
    val payPollIntervalMs: Long,
    /** 微信支付结果轮询总超时（ms） */
    val payPollTimeoutMs: Long,
    /** 微信 H5 拉起（wapPayUrl）的 Referer 请求头域名 */
    val h5Referer: String,
    /** 微信 H5 返回中转页 */
    val h5TransitPage: String,
    /** 事件队列打包上报间隔（ms） */
    val eventFlushIntervalMs: Long,
    /** 单批上报事件数上限 */
    val eventBatchMaxSize: Int,
    /** 事件队列长度上限 */
    val eventMaxQueueSize: Int,
    /** sendToken 取值器；可为 null */
    val sendTokenProvider: (() -> String)?
) {
    // 日志用配置摘要：wxAppId 只显示是否已设置
    fun redact(): String =
        "SdkConfig(baseUrl=$baseUrl${if (baseUrl == TEST_API_BASE) " (TEST)" else ""}, gameId=$gameId, sdk=$sdkVersionName($sdkVersionCode), " +
            "debug=$debug, allowHttp=$allowHttp, collectDeviceId=$collectDeviceId, floatingBall=$floatingBall, " +
            "realnameDialog=$realnameDialog, heartbeatEnabled=$heartbeatEnabled, pins=${pinnedSpkiSha256.size}, wxAppId=${if (wxAppId.isEmpty()) "unset" else "set"})"

    /**
     * TEST_BASE_URL ends with a slash that build() strips, so redact() compares against the
     * slash-free TEST_API_BASE; a config built from TEST_BASE_URL therefore prints with the (TEST)
     * marker.
     */
    companion object {
        /** 正式环境网关根地址 */
        const val DEFAULT_BASE_URL = "https://sdkapi.vendor.example"
        /** 测试环境网关根地址（末尾带 "/"） */
        const val TEST_BASE_URL = "https://test-sdkapi.vendor.example/"
        /** 微信 H5 Referer 默认域名 */
        const val DEFAULT_H5_REFERER = "m.vendor.example"
        /** 去掉尾斜杠的测试基址（redact 中据此标记 TEST） */
        private val TEST_API_BASE = TEST_BASE_URL.removeSuffix("/")
        @JvmStatic
        fun builder(): Builder = Builder(DEFAULT_BASE_URL)
        /**
         * A blank argument still ends up at DEFAULT_BASE_URL, because the Builder constructor
         * substitutes it.
         */
        @JvmStatic
        fun builder(baseUrl: String): Builder = Builder(baseUrl)
    }

    class Builder(baseUrl: String) {
        private val baseUrl: String = baseUrl.ifBlank { DEFAULT_BASE_URL }
        private var gameId: String = ""
        /**
         * These version defaults stay in place until sdkVersion() replaces both values together.
         */
        private var sdkVersionCode: String = "10000"
        private var sdkVersionName: String = "1.2.1"
        private var packageVersion: String = ""
        private var debug: Boolean = false
        private var allowHttp: Boolean = false
        private var connectTimeoutMs: Int = 15_000
        private var readTimeoutMs: Int = 20_000
        private var writeTimeoutMs: Int = 20_000
        private var retryMaxAttempts: Int = 2
        private var collectDeviceId: Boolean = false
        private var floatingBall: Boolean = false
        private var realnameDialog: Boolean = true
        private var heartbeatEnabled: Boolean = true
        /**
         * pinCertificates replaces this list on each call, so calling it with no arguments clears
         * any earlier pins.
         */
        private var pinnedSpkiSha256: List<String> = emptyList()
        /**
         * Empty means unset, and redact() reports only set or unset, never the value.
         */
        private var wxAppId: String = ""
        private var payPollIntervalMs: Long = 1500L
        private var payPollTimeoutMs: Long = 5 * 60 * 1000L
        /**
         * h5Referer("  ") trims to an empty string rather than reverting to this default.
         */
        private var h5Referer: String = DEFAULT_H5_REFERER
        private var h5TransitPage: String = ""
        // 事件打包上报默认值
        private var eventFlushIntervalMs: Long = 30_000L
        private var eventBatchMaxSize: Int = 50
        private var eventMaxQueueSize: Int = 2000
        /**
         * Stays null unless a function is passed to sendTokenProvider, and null passes through
         * build() unchanged.
         */
        private var sendTokenProvider: (() -> String)? = null

        /**
         * Trimming turns an all-space id into an empty string, which then fails the gameId check
         * in build().
         */
        fun gameId(v: String) = apply { gameId = v.trim() }
        /**
         * Neither value is trimmed; build() rejects only a blank code and never checks the name.
         */
        fun sdkVersion(code: String, name: String) = apply { sdkVersionCode = code; sdkVersionName = name }
        fun packageVersion(v: String) = apply { packageVersion = v }
        fun debug(v: Boolean) = apply { debug = v }
        /**
         * 放行非 HTTPS baseUrl。默认 false。正式包务必保持 false。
         */
        fun allowHttp(v: Boolean) = apply { allowHttp = v }

        /**
         * No clamping or validation happens here, and writeMs defaults to readMs: timeouts(5_000,
         * 8_000) gives connect 5000, read 8000 and write 8000.
         */
        fun timeouts(connectMs: Int, readMs: Int, writeMs: Int = readMs) = apply {
            connectTimeoutMs = connectMs; readTimeoutMs = readMs; writeTimeoutMs = writeMs
        }

        /**
         * Out-of-range counts are clamped, not rejected, so 9 becomes 5 and -1 becomes 0.
         */
        fun retryMaxAttempts(v: Int) = apply { retryMaxAttempts = v.coerceIn(0, 5) }
        fun collectDeviceId(v: Boolean) = apply { collectDeviceId = v }
        /** 悬浮球开关 */
        fun floatingBall(v: Boolean) = apply { floatingBall = v }
        fun realnameDialog(v: Boolean) = apply { realnameDialog = v }
        /** 在线时长心跳开关（默认开） */
        fun heartbeatEnabled(v: Boolean) = apply { heartbeatEnabled = v }

        /**
         * SPKI SHA-256 pin（Base64），空白项会被忽略。
         */
        fun pinCertificates(vararg spkiBase64: String) =
            apply { pinnedSpkiSha256 = spkiBase64.filter { it.isNotBlank() } }

        /**
         * 微信移动应用 AppID（去掉首尾空白）。
         */
        fun wxAppId(v: String) = apply { wxAppId = v.trim() }

        /** 微信支付结果轮询策略。间隔限制 1s~10s，总时长限制 10s~30min。 */
        fun payPolling(intervalMs: Long, timeoutMs: Long) = apply {
            // Each bound is clamped on its own: payPolling(500, 3_600_000) stores 1000 ms and
            // 1_800_000 ms. The builder defaults already lie inside these ranges.
            payPollIntervalMs = intervalMs.coerceIn(1_000L, 10_000L)
            payPollTimeoutMs = timeoutMs.coerceIn(10_000L, 30 * 60 * 1000L)
        }

        /** 微信 H5 拉起的 Referer 域名 */
        fun h5Referer(v: String) = apply { h5Referer = v.trim() }

        /** 微信 H5 返回中转页 */
        fun h5TransitPage(v: String) = apply { h5TransitPage = v.trim() }

        /** 事件打包上报参数：间隔限制 5s~10min，单批 1~50，队列 50~20000 */
        fun eventFlushInterval(ms: Long, batchSize: Int, maxQueue: Int) = apply {
            eventFlushIntervalMs = ms.coerceIn(5_000L, 600_000L)
            // Batch size tops out at 50 and the queue bottoms out at 50, so the batch limit can
            // never exceed the queue limit. For example, eventFlushInterval(1_000, 100, 10) yields
            // 5000 ms, 50 and 50.
            eventBatchMaxSize = batchSize.coerceIn(1, 50)
            eventMaxQueueSize = maxQueue.coerceIn(50, 20_000)
        }

        /**
         * 设置 sendToken 取值器；传 null 表示不设置。
         */
        fun sendTokenProvider(provider: (() -> String)?) = apply { sendTokenProvider = provider }

        /**
         * The first failing require throws IllegalArgumentException, and the checks run in this
         * order: gameId, scheme shape, sdkVersionCode, then HTTPS unless allowHttp is set.
         */
        fun build(): SdkConfig {
            require(gameId.isNotBlank()) { "SdkConfig: gameId 不能为空" }
            val trimmed = baseUrl.removeSuffix("/")
            // HTTP 仅在 allowHttp 时放行；默认强制 HTTPS
            val scheme = trimmed.substringBefore("://", "").lowercase()
            require(scheme == "http" || scheme == "https") { "SdkConfig: baseUrl 必须是 http(s) 完整地址，当前=$baseUrl" }
            require(sdkVersionCode.isNotBlank()) { "SdkConfig: sdkVersionCode 不能为空" }
            // 去掉末尾的 /partner，只保留网关根地址
            val withoutPartner = if (trimmed.endsWith("/partner")) trimmed.dropLast(8) else trimmed
            // Because the shape check runs first, only well-formed http URLs reach this message,
            // and they are accepted only after allowHttp(true).
            require(scheme == "https" || allowHttp) { "SdkConfig: baseUrl 必须是 HTTPS；联调连 http 测试库或本地 mock 请显式传地址并 allowHttp(true)" }
            // Every field is copied as held, and baseUrl is the form with one trailing slash and
            // any /partner suffix removed.
            return SdkConfig(
                baseUrl = withoutPartner,
                gameId = gameId,
                sdkVersionCode = sdkVersionCode,
                sdkVersionName = sdkVersionName,
                packageVersion = packageVersion,
                debug = debug,
                allowHttp = allowHttp,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
                writeTimeoutMs = writeTimeoutMs,
                retryMaxAttempts = retryMaxAttempts,
                collectDeviceId = collectDeviceId,
                floatingBall = floatingBall,
                realnameDialog = realnameDialog,
                heartbeatEnabled = heartbeatEnabled,
                pinnedSpkiSha256 = pinnedSpkiSha256,
                wxAppId = wxAppId,
                payPollIntervalMs = payPollIntervalMs,
                payPollTimeoutMs = payPollTimeoutMs,
                h5Referer = h5Referer,
                h5TransitPage = h5TransitPage,
                eventFlushIntervalMs = eventFlushIntervalMs,
                eventBatchMaxSize = eventBatchMaxSize,
                eventMaxQueueSize = eventMaxQueueSize,
                sendTokenProvider = sendTokenProvider
            )
        }
    }
}
