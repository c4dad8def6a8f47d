/*
 * Sends SDK log messages to an installed handler or, when enabled, to Logcat, and provides masking
 * helpers for parameter maps, JSON bodies and URL query strings. Every level shortcut goes through
 * log, which checks handler before enabled, so a set handler receives everything even while
 * enabled is false. Logcat output is split by UTF-8 byte count into numbered segments. The masking
 * helpers share the SENSITIVE key set, matched case-insensitively, and keep only the first two
 * characters and the length of each masked value.
 */
package com.ralsanex.paysdk.internal.util

import android.util.Log

/**
 * SDK 内部日志入口。
 *
 * - **默认关闭**（[enabled] = false）。
 * - 开启后输出到 Logcat，tag 固定为 `RankPaySdk`，超长消息按 UTF-8 字节分段。
 * - 设置了 [handler] 时改由 [handler] 接收日志（不受 [enabled] 限制）。
 *
 * [SENSITIVE] 中的字段在参数 Map / JSON / URL query 中只打头部掩码与长度。
 */
internal object SdkLog {

    /** 日志 tag。 */
    private const val TAG = "RankPaySdk"

    /** 总开关；默认 **false**（不输出到 Logcat）。 */
    var enabled: Boolean = false

    /** 轻量钩子（默认未用）；非空时走钩子替代 [android.util.Log]（接入方可重定向日志）。 */
    var handler: ((level: Int, tag: String, msg: String) -> Unit)? = null

    fun v(message: String) = log(Log.VERBOSE, message, null)
    fun d(message: String) = log(Log.DEBUG, message, null)
    fun i(message: String) = log(Log.INFO, message, null)
    fun w(message: String) = log(Log.WARN, message, null)
    fun e(message: String, t: Throwable? = null) = log(Log.ERROR, message, t)

    private fun log(level: Int, message: String, t: Throwable?) {
        // The return inside let exits log itself, so a handler fully replaces Logcat output; a
        // stack trace reaches the handler as a separate ERROR-level message.
        handler?.let {
            it(level, TAG, message)
            if (t != null) it(Log.ERROR, TAG, Log.getStackTraceString(t))
            return
        }
        if (!enabled) return
        val parts = splitForLogcat(message)
        parts.forEachIndexed { index, part ->
            val text = if (parts.size > 1) "[${index + 1}/${parts.size}] $part" else part
            // Attaching t only to the first segment prints the stack trace once rather than after
            // every segment.
            writeLine(level, text, t.takeIf { index == 0 })
        }
    }

    /**
     * Any level outside the four listed, including ERROR itself, falls through to Log.e.
     */
    private fun writeLine(level: Int, line: String, t: Throwable?): Int = when (level) {
        Log.VERBOSE -> Log.v(TAG, line, t)
        Log.DEBUG -> Log.d(TAG, line, t)
        Log.INFO -> Log.i(TAG, line, t)
        Log.WARN -> Log.w(TAG, line, t)
        else -> Log.e(TAG, line, t)
    }

    /**
     * 按 UTF-8 字节数拆分日志行，兼容 Logcat 的单条长度上限。
     *
     * 不按 Java char 截断，避免把 emoji 等 surrogate pair 拆坏。
     */
    internal fun splitForLogcat(message: String, maxBytes: Int = MAX_LOGCAT_SEGMENT_BYTES): List<String> {
        // A message within the byte budget, including an empty one, is returned whole, so short
        // lines get no [i/n] prefix.
        if (utf8Length(message) <= maxBytes) return listOf(message)

        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var currentBytes = 0
        var index = 0
        while (index < message.length) {
            // Walking by code point keeps each surrogate pair together in one chunk.
            val codePoint = message.codePointAt(index)
            val chunk = String(Character.toChars(codePoint))
            val bytes = utf8Length(chunk)
            // The isNotEmpty check lets a single code point wider than maxBytes form its own
            // segment instead of producing an empty one; e.g. with maxBytes 3800, 1300 three-byte
            // characters (3900 bytes) split into 1266 characters (3798 bytes) and then 34.
            if (currentBytes + bytes > maxBytes && current.isNotEmpty()) {
                parts.add(current.toString())
                current.setLength(0)
                currentBytes = 0
            }
            current.append(chunk)
            currentBytes += bytes
            index += Character.charCount(codePoint)
        }
        if (current.isNotEmpty()) parts.add(current.toString())
        return parts
    }

    private fun utf8Length(s: String): Int {
        var total = 0
        var index = 0
        while (index < s.length) {
            val codePoint = s.codePointAt(index)
            // Widths follow the UTF-8 encoding ranges; an unpaired surrogate falls in the 3-byte
            // range.
            total += when {
                codePoint < 0x80 -> 1
                codePoint < 0x800 -> 2
                codePoint < 0x10000 -> 3
                else -> 4
            }
            index += Character.charCount(codePoint)
        }
        return total
    }

    /** 密钥 / token / 设备识别等敏感键名（小写），其值一律只打掩码。 */
    private val SENSITIVE = setOf(
        "sign", "token", "password", "smscode", "gamekey", "paykey", "secret",
        "authorization", "sendtoken", "smstoken", "imei", "oaid", "androidid",
        "realname", "idcardno",
        // 支付凭据类
        "prepayid", "prepay_id", "appresult", "apppaystring", "orderinfo",
        "mweb_url", "mweburl", "h5url",
        // 支付渠道 SDK 入参
        "payparam"
    )

    /** JSON 中敏感键名对应的值（字符串 / 数字 / 布尔 / null）。 */
    private val SENSITIVE_JSON = Regex(
        "\"(" + SENSITIVE.joinToString("|") + ")\"\\s*:\\s*" +
            "(\"(?:\\\\.|[^\"\\\\])*\"|-?\\d+(?:\\.\\d+)?|true|false|null)",
        RegexOption.IGNORE_CASE
    )

    /** URL query 内敏感键名的值。 */
    private val SENSITIVE_QUERY = Regex(
        "([?&](?:" + SENSITIVE.joinToString("|") + ")=)([^&#\\s]+)",
        RegexOption.IGNORE_CASE
    )

    /** 响应体等预览的最大字符数，防日志刷屏。 */
    private const val MAX_LOG_BODY_CHARS = 4000

    /** 单条 Logcat 分段上限；保守留出 tag/priority/换行开销。 */
    private const val MAX_LOGCAT_SEGMENT_BYTES = 3800

    /**
     * 把参数 Map 打成安全形式：保留键名，敏感值只打头部掩码与长度。
     */
    fun safeParams(params: Map<String, String>): String = buildString {
        append('{')
        params.entries.forEach { (key, value) ->
            if (length > 1) append(", ")
            append(key).append('=')
            // The key is lowercased before lookup, so Token or TOKEN is masked too; e.g.
            // token=abcdef renders as token="ab***(6)".
            if (key.lowercase() in SENSITIVE) {
                append(if (value.isEmpty()) "\"\"" else "\"${value.take(2)}***(${value.length})\"")
            } else {
                append('"').append(value).append('"')
            }
        }
        append('}')
    }

    /**
     * 把 JSON body 打成安全形式：[SENSITIVE_JSON] 键名值头部掩码 + 超长截断。
     */
    fun safeJson(raw: String, max: Int = MAX_LOG_BODY_CHARS): String {
        // Group 2 holds the whole value and trim strips its quotes, so numbers, booleans and null
        // are rewritten as quoted masked strings; e.g. "sign": 12345 becomes "sign":"12***(5)",
        // keeping the key's original case.
        val masked = SENSITIVE_JSON.replace(raw) { m ->
            val value = m.groupValues[2].trim('"')
            "\"${m.groupValues[1]}\":\"${value.take(2)}***(${value.length})\""
        }
        // Truncation measures the masked text, so the reported total is the masked length, not the
        // raw length.
        return if (masked.length <= max) masked
        else "${masked.take(max)}…(已截断，共 ${masked.length} 字符)"
    }

    /**
     * 把单行文本里的 query 敏感值打掩码：
     * `token=abcdef` → `token=ab***(len=6)`，host/path/其它参数保留。
     */
    fun safeHttpLine(message: String): String = SENSITIVE_QUERY.replace(message) { m ->
        val value = m.groupValues[2]
        "${m.groupValues[1]}${value.take(2)}***(len=${value.length})"
    }
}
