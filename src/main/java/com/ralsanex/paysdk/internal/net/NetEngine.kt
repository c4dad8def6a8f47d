/*
 * Runs partner API requests on a background executor, through one OkHttp client and one Retrofit
 * PartnerApi built at construction. send hands work to Io; execute rebuilds the parameters for
 * each attempt, checks them against the declared field set, and retries rawCall with backoff; the
 * result or a typed SdkException then goes to the callback. The interceptor adds headers and
 * Authorization to every request and feeds the server Date header and round-trip time into
 * timeSync, whose clock supplies ts for later signatures. The providers and onTokenInvalid are
 * read at request time, so reassigning them affects only later requests.
 */
package com.ralsanex.paysdk.internal.net

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.sign.PartnerSign
import com.ralsanex.paysdk.internal.storage.SecureStore
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.Json
import com.ralsanex.paysdk.internal.util.SdkLog
import java.lang.reflect.Type
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetEngine(context: Context, val config: SdkConfig) {

    /**
     * 用 applicationContext，避免持有 Activity 导致泄漏。
     */
    val appContext: Context = context.applicationContext
    /**
     * Used here only to build timeSync, which keeps its clock offset in this store.
     */
    private val store = SecureStore(appContext)

    /** 服务器时钟同步器。 */
    val timeSync: TimeSync = TimeSync(store)

    /** 服务端返回 PARTNER_TOKEN_INVALID 时回调。 */
    var onTokenInvalid: (SdkException) -> Unit = {}

    /** 取当前用于签名的 gameKey；空串表示没有。 */
    var gameKeyProvider: () -> String = { "" }

    /**
     * 取当前会话票据（Authorization）。有则附加，无则留空。
     */
    var authorizationProvider: (() -> String?)? = null

    /** 没有 gameKey 的提示只记一次，避免刷屏。 */
    private var loggedNoKey = false

    /**
     * callTimeout is three connect timeouts plus one read timeout: connect 10000 and read 15000
     * give 45000 ms for the whole call.
     */
    private val client: OkHttpClient = run {
        val builder = OkHttpClient.Builder()
            .connectTimeout(config.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(config.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(config.writeTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(
                config.connectTimeoutMs.toLong() * 3 + config.readTimeoutMs, TimeUnit.MILLISECONDS
            )
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(4, 30, TimeUnit.SECONDS))
            .addInterceptor { chain ->
                val t0 = System.currentTimeMillis()
                // header() replaces any same-named header that the Retrofit call already set, so
                // User-Agent and Accept always come from here.
                var request = chain.request().newBuilder()
                    .header("User-Agent", DeviceInfo.userAgent())
                    .header("Accept", "application/json")
                .build()
                // Runs on every attempt, so a ticket that changes between retries is picked up by
                // the next attempt.
                request = withAuthorization(request)
                val response = chain.proceed(request)
                // The round trip covers the whole chain.proceed time. The lower bound keeps it
                // from going negative if the wall clock steps backwards.
                val rtt = (System.currentTimeMillis() - t0).coerceAtLeast(0L)
                // The Date header may be absent; the string is handed over as is, together with
                // the round trip, for timeSync to estimate server time.
                timeSync.onResponseDate(response.header("Date"), rtt)
                response
            }
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))

        // 证书指纹钉扎：仅在配置了指纹时启用
        if (config.pinnedSpkiSha256.isNotEmpty()) {
            val host = config.baseUrl.substringAfter("://").substringBefore('/')
            val pinner = CertificatePinner.Builder().apply {
                // Every configured hash becomes one sha256 pin for the same host, so a certificate
                // chain matching any one of them passes.
                config.pinnedSpkiSha256.forEach { pin -> add(host, "sha256/$pin") }
            }.build()
            builder.certificatePinner(pinner)
            SdkLog.d("certificate pinning enabled for $host (${config.pinnedSpkiSha256.size} pins)")
        }

        // Added after the custom interceptor, so it logs the request after User-Agent, Accept and
        // Authorization are set, with the Authorization value redacted.
        if (config.debug) {
            // 只记行头，绝不记 body；行本身再过一遍脱敏
            val log = HttpLoggingInterceptor { line -> SdkLog.d("http ${SdkLog.safeHttpLine(line)}") }
            log.level = HttpLoggingInterceptor.Level.HEADERS
            log.redactHeader("Authorization")
            log.redactHeader("Cookie")
            builder.addInterceptor(log)
        }
        builder.build()
    }

    /**
     * Retrofit needs a base URL ending in "/", which the appended slash supplies for a baseUrl
     * configured without one.
     */
    private val api: PartnerApi = Retrofit.Builder()
        .baseUrl(config.baseUrl + "/")
        .client(client)
        .addCallAdapterFactory(RawCallJsonAdapterFactory)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PartnerApi::class.java)

    // 暴露 Retrofit 生成的接口
    val apiRef: PartnerApi get() = api

    /**
     * 票据非空才附加 Authorization 头，否则原样返回
     */
    private fun withAuthorization(request: Request): Request {
        // Called once per request. A null provider, or a null or empty ticket, leaves the request
        // untouched.
        val ticket = authorizationProvider?.invoke()
        return if (ticket.isNullOrEmpty()) request
        else request.newBuilder().header("Authorization", ticket).build()
    }

    /**
     * 签名 → 带随机抖动的指数退避重试 → 以统一格式“释放”成业务结果
     *
     * [fields] 签名字段集，用于 [assertSignFields] 校验请求参数。
     *
     * [idempotent] 为 false（默认）时只发一次，不重试。
     *
     * [signed] 为 true（默认）时注入 ts/nonce 并签名；false 只注入 ts/nonce，不签。
     *
     * [unsignedExtras] 不参与签名的字段，原样合入请求参数；这些键在 [assertSignFields] 里不算多余。
     *
     * [notifyTokenInvalid] 为 true（默认）时，PARTNER_TOKEN_INVALID 会触发 [onTokenInvalid]。
     *
     * [emitEnvelope] 为 true 时返回整个响应体，否则只返回 data。
     */
    fun send(
        endpoint: String,
        fields: List<String>,
        params: Map<String, String>,
        idempotent: Boolean = false,
        sender: (Map<String, String>) -> Call<JsonObject>,
        callback: SdkCallback<JsonElement>,
        signed: Boolean = true,
        unsignedExtras: Map<String, String> = emptyMap(),
        notifyTokenInvalid: Boolean = true,
        emitEnvelope: Boolean = false,
    ): NetCall {
        // Returned at once as the cancellation handle. execute and rawCall share the same object
        // to observe and interrupt the attempt in flight.
        val call = NetCall()
        Io.submit {
            // runCatching also traps non-SdkException throwables, which the failure branch wraps
            // through fromThrowable.
            val result = runCatching {
                execute(endpoint, fields, params, idempotent, signed, unsignedExtras, sender, call, emitEnvelope)
            }
            // 结果回来时已取消 → 按取消收尾。
            if (call.isCancelled) { callback.dispatchFailure(SdkException.cancelled()); return@submit }
            // A success arriving after cancel was requested is never delivered; the check above
            // turns it into a cancellation failure.
            result.onSuccess { callback.dispatchSuccess(it) }
                .onFailure { t ->
                    val ex = t as? SdkException ?: SdkException.fromThrowable(t)
                    // Only the server-mapped code triggers the hook. It runs before the callback
                    // and on the worker thread.
                    if (ex.code == "PARTNER_TOKEN_INVALID" && notifyTokenInvalid) onTokenInvalid(ex)
                    callback.dispatchFailure(ex)
                }
        }
        return call
    }

    private fun execute(
        tag: String,
        fields: List<String>,
        params: Map<String, String>,
        idempotent: Boolean,
        signed: Boolean,
        unsignedParams: Map<String, String>,
        sender: (Map<String, String>) -> Call<JsonObject>,
        handle: NetCall,
        emitEnvelope: Boolean = false,
    ): JsonElement {
        // 非幂等请求只发一次——同一个 sign 重发在“请求已执行、响应丢失”时就是双发
        val attempts = if (idempotent) config.retryMaxAttempts + 1 else 1
        // 防重放重试防护——每次调用只自适应同步一次时间、只重签重试一次
        var replayResynced = false
        var lastErr: SdkException? = null
        var attempt = 0
        // With retryMaxAttempts 2 there are 3 attempts: failures at attempt 0 and 1 back off about
        // 400 ms and 800 ms, and a failure at attempt 2 is rethrown.
        while (attempt < attempts) {
            val next = attempt + 1
            // Cancellation is checked only between attempts and after backoff sleeps, never during
            // a sleep.
            if (handle.isCancelled) throw SdkException.cancelled()
            // Unsigned keys are merged after signing, so they never enter the sign, and a
            // same-named key would overwrite the signed value.
            val wire = withUnsigned(signOrSelf(params, signed), unsignedParams)   // 每次尝试重建，重签时刷新 ts
            // 签名字段集一致性校验——新增字段却没进签名集会发出服务端验不过的请求
            assertSignFields(tag, fields, wire, unsignedParams.keys, signed)
            if (config.debug) SdkLog.d("[$tag] -> ${SdkLog.safeParams(wire)}")
            try {
                return rawCall(tag, sender, wire, handle, emitEnvelope)
            } catch (e: SdkException) {
                // Cancellation is never retried or resynced.
                if (e.code == "SDK_CANCELLED") throw e
                // 防重放自愈：本地钟相对服务器漂了。自适应一次后用新 ts/nonce 重签重试；每次
                // 调用只一次，且不占用重试次数。
                if (e.code == "PARTNER_REPLAY" && !replayResynced && timeSync.resyncAfterReplay()) {
                    replayResynced = true
                    // continue leaves attempt unchanged, so the re-signed try does not use up a
                    // retry.
                    continue
                }
                // Retrying needs all three: a retryable error, an idempotent request and attempts
                // left.
                if (!e.retryable || !idempotent || next >= attempts) throw e
                lastErr = e
                backoff(next)
                attempt = next
            }
        }
        // Fallback so the function always ends in a typed exception.
        throw lastErr ?: SdkException(
            "SDK_NETWORK_ERROR", "请求失败，请稍后重试", SdkErrorCategory.NETWORK,
        )
    }

    /**
     * 请求字段集与签名字段集的一致性校验。
     *  - 缺失：应签字段未进请求。
     *  - 多余：请求多带了签名字段集之外的键（sign 与 [allowedExtras] 除外）。
     * debug 下抛不可重试的 SDK_INVALID_ARGUMENT，否则只记警告。
     */
    private fun assertSignFields(
        tag: String,
        fields: List<String>,
        wire: Map<String, String>,
        allowedExtras: Set<String> = emptySet(),
        signed: Boolean = true,
    ) {
        // 不签时 ts/nonce 不算必需字段
        val expected = if (signed) fields else fields.filter { it != "ts" && it != "nonce" }
        // Example: fields [a, ts, nonce], signed false → expected is [a], so a missing ts or nonce
        // is not reported.
        val missing = expected.filter { it !in wire }
        // allowedExtras：不参签、允许多出的键，不算"多余"
        val extras = wire.keys.filter { it != "sign" && it !in fields && it !in allowedExtras }
        if (missing.isEmpty() && extras.isEmpty()) return
        val msg = "[$tag] 签名字段集合不匹配：缺失=$missing 多余=$extras"
        if (config.debug) {
            throw SdkException(
                "SDK_INVALID_ARGUMENT", msg, SdkErrorCategory.VALIDATION,
            )
        } else {
            SdkLog.w("$msg（服务端可能验签失败）")
        }
    }

    /** 指数退避（400ms 起，封顶 4s）加 0~200ms 随机抖动 */
    private fun backoff(attempt: Int) {
        // attempt 1 → 400, 2 → 800, 3 → 1600, 4 → 3200, 5 → 6400 capped to 4000 ms.
        val base = ((1 shl (attempt - 1)) * 400L).coerceAtMost(4_000L)
        // Math.random() is below 1, so the jitter is 0 to 199 ms after truncation.
        val delay = base + (Math.random() * 200).toLong()   // 随机抖动
        SdkLog.d("retry in ${delay}ms")
        Io.sleep(delay)
    }

    private fun rawCall(
        tag: String,
        sender: (Map<String, String>) -> Call<JsonObject>,
        wire: Map<String, String>,
        handle: NetCall,
        emitEnvelope: Boolean = false,
    ): JsonElement {
        // 包住建请求：构造请求时可能抛 Exception，统一成类型化失败。取消优先，永不上抛裸
        // Exception 给调用方。
        val call = try {
            // The sender turns the wire map into a Retrofit call, usually a PartnerApi method. It
            // throws here if the request cannot be built.
            sender(wire)
        } catch (e: Exception) {
            if (handle.isCancelled) throw SdkException.cancelled()
            throw localFailure(tag, e)
        }
        // 只把"发出途中"暴露给取消。请求结束后把当前引用清空，免得对已完成的调用调 cancel 成空操作。
        handle.current.set(call)
        val resp = try {
            call.execute()
        } catch (e: Exception) {
            // An I/O error caused by cancelling is reported as a cancellation, not as a network
            // failure.
            if (handle.isCancelled || call.isCanceled) throw SdkException.cancelled()
            throw localFailure(tag, e)
        } finally { handle.current.set(null) }

        if (!resp.isSuccessful) {
            val httpCode = resp.code()
            // 错误体只用于诊断，记日志前先脱敏
            val errBody = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
            if (errBody.isNotEmpty()) SdkLog.w("[$tag] <- HTTP $httpCode ${SdkLog.safeJson(errBody)}")
            throw SdkException(
                "SDK_HTTP_ERROR", "服务异常（HTTP $httpCode）",
                SdkErrorCategory.PROTOCOL, httpCode,
            )
        }
        // A 2xx response can still carry no body, which is treated as a protocol error.
        val body = resp.body() ?: throw SdkException(
            "SDK_PARSE_ERROR", "服务端返回空响应", SdkErrorCategory.PROTOCOL, resp.code(),
        )
        if (config.debug) {
            SdkLog.d("[$tag] <- ${SdkLog.safeJson(body.toString())}")
        }

        val code = Json.str(body, "code")
        val msg = Json.str(body, "msg")
        val message = Json.str(body, "message")
        // HTTP success is not enough: the envelope's code field decides the business result.
        if (!ApiResult.isSuccessCode(code)) {
            val servErrorCode = Json.str(body, "errorCode")
            val semantic = SdkException.semanticCode(code, msg, servErrorCode)
            // 取一条非空且与 semantic 不同的提示文案；都没有则为空串
            val human = listOf(msg, message).firstOrNull { it.isNotBlank() && it != semantic } ?: ""
            if (config.debug) SdkLog.w("[$tag] <- code=$code msg=$human")
            throw SdkException.fromServer(semantic, human, resp.code())
        }
        // A missing data field becomes JsonNull, so callers never receive a Kotlin null.
        return if (emitEnvelope) body else (body.get("data") ?: JsonNull.INSTANCE)
    }

    /** 本地发不出/中断 → 类型化 SdkException */
    private fun localFailure(tag: String, e: Exception): SdkException {
        // The message is sanitized first and then cut to 500 characters, so long exception text
        // cannot flood the log.
        SdkLog.w("[$tag] 请求未发出或已中断：${e.javaClass.name}: ${SdkLog.safeHttpLine(e.message ?: "(无 message)").take(500)}")
        return SdkException.fromThrowable(e)
    }

    private fun signOrSelf(params: Map<String, String>, signed: Boolean): Map<String, String> =
        if (signed) sign(params) else withAntiReplay(params)

    /** 不签：只注入 ts/nonce 防重放 */
    private fun withAntiReplay(params: Map<String, String>): Map<String, String> =
        LinkedHashMap<String, String>(params).apply {
            // Fresh ts and nonce on each call, so every retry sends new values.
            put("ts", timeSync.nowMillis().toString())   // 服务器时钟，非本地
            put("nonce", DeviceInfo.nonce())
        }

    /** 把不参签的额外字段原样合入 */
    private fun withUnsigned(
        wire: Map<String, String>,
        unsigned: Map<String, String>,
    ): Map<String, String> = if (unsigned.isEmpty()) wire else LinkedHashMap(wire).apply { putAll(unsigned) }

    /** 注入 ts / nonce，有 gameKey 时再对全部字段计算 sign */
    private fun sign(params: Map<String, String>): Map<String, String> {
        // Capacity leaves room for the three added keys: ts, nonce and sign.
        val out = LinkedHashMap<String, String>(params.size + 3).apply { putAll(params) }
        out["ts"] = timeSync.nowMillis().toString()   // 服务器时钟，非本地
        out["nonce"] = DeviceInfo.nonce()
        val key = gameKeyProvider()
        if (key.isEmpty()) {
            // 没有 gameKey 时不发 sign，只提示一次
            if (!loggedNoKey) {
                // The flag is per engine instance and never reset, so later keyless requests stay
                // silent.
                loggedNoKey = true
                SdkLog.w("没有可用的 gameKey：本次请求不发 sign。gameKey 由登录成功时下发，请确认这次请求前已完成登录（未登录就想发带签名的接口会一路 PARTNER_SIGN_ERROR）")
            }
        } else {
            // The sign covers every field in out, including the new ts and nonce, but not
            // unsignedParams.
            out["sign"] = PartnerSign.sign(out, key)
        }
        return out
    }

    /**
     * 取消进行中的请求并释放网络资源。
     */
    fun shutdown() {
        try {
            // Cancels queued and running calls, stops the dispatcher's executor and closes idle
            // pooled connections. Failures are swallowed after logging.
            client.dispatcher.cancelAll()
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        } catch (e: Exception) {
            // 出了异常只记类名
            SdkLog.w("shutdown: ${e.javaClass.simpleName}")
        }
    }

    /**
     * 返回类型为 Call 时原样返回 Call 的 adapter 工厂，不替换全局 Call 转换器。
     */
    object RawCallJsonAdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            // Matches only when the declared return type is exactly the Call class. Otherwise it
            // returns null so Retrofit tries its other adapter factories.
            if (returnType != Call::class.java) return null
            return object : CallAdapter<JsonObject, Call<JsonObject>> {
                /**
                 * Declares JsonObject as the body type, so the Gson converter parses responses
                 * into JsonObject.
                 */
                override fun responseType(): Type = JsonObject::class.java
                override fun adapt(call: Call<JsonObject>): Call<JsonObject> = call
            }
        }
    }
}
