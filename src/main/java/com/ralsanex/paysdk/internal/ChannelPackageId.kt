/*
 * Reads the Walle channel payload from the installed apk once, caches the raw string, and parses
 * packageId and channelKey from it. read and readChannelKey both share the cache in rawFrom. The
 * raw text then goes to extract or extractChannelKey. extract accepts a JSON object or a bare
 * string; extractChannelKey accepts only a JSON object. Missing or unparsable values are logged
 * and return null instead of throwing. force=true or reset drops the cache so the next call reads
 * the apk again.
 */
package com.ralsanex.paysdk.internal

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralsanex.paysdk.internal.util.SdkLog
import com.meituan.android.walle.ChannelReader
import java.io.File

/**
 * apk 打包渠道信息。注意：不是设备标识，而是同一份代码打出多个渠道包时区分“哪个包”的编号。
 *
 * 渠道 payload 由 Walle 写入 apk，通过 `com.meituan.android.walle:payload_reader` 读取，
 * 从中取出分包码 packageId 和 channelKey。
 */
object ChannelPackageId {

    private const val PACKAGE_ID_KEY = "packageId"
    private const val CHANNEL_KEY = "channelKey"

    /** 缓存原始渠道值（而非结果），空串表示没读到；force=true 时清缓存重读 */
    @Volatile
    private var cachedRaw: String? = null

    /**
     * With a null Context the path is null. That empty result is then cached like any other read.
     */
    fun read(context: Context?, force: Boolean = false): String? =
        readFrom(context?.applicationInfo?.sourceDir, force)

    /** 读渠道里的 channelKey；缺失只告警并返回 null */
    fun readChannelKey(context: Context?, force: Boolean = false): String? =
        readChannelKeyFrom(context?.applicationInfo?.sourceDir, force)

    /** 从 apk 渠道读 packageId；读不到时告警并返回 null */
    internal fun readFrom(apkPath: String?, force: Boolean = false): String? {
        val value = extract(rawFrom(apkPath, force))
        if (!value.isNullOrEmpty()) {
            SdkLog.i("packageId 来自 Walle 渠道，length=${value.length}")
            return value
        }
        SdkLog.w("渠道里没读到分包码：这个包可能没打渠道，packageId 留空（不参与分包隔离）")
        return null
    }

    /** 从 apk 渠道读 channelKey；读不到时告警并返回 null */
    internal fun readChannelKeyFrom(apkPath: String?, force: Boolean = false): String? {
        val value = extractChannelKey(rawFrom(apkPath, force))
        if (!value.isNullOrEmpty()) {
            SdkLog.i("channelKey 来自 Walle 渠道，length=${value.length}")
            return value
        }
        SdkLog.w("渠道里没读到 channelKey：这个包可能没打渠道，channelKey 留空（照常发出，由服务端判渠道）")
        return null
    }

    /** 原始渠道值读取+缓存：两个解析器共用，force 清缓存重读 */
    private fun rawFrom(apkPath: String?, force: Boolean): String? {
        if (force) cachedRaw = null
        val cached = cachedRaw
        // An empty cached string means an earlier read found nothing. It returns null without
        // opening the apk again, while a null cachedRaw means nothing has been read yet.
        if (cached != null) return cached.ifEmpty { null }

        // A missing path is cached as empty as well. Later calls, even with a valid Context, keep
        // returning null until force or reset.
        val raw = if (apkPath.isNullOrEmpty()) {
            SdkLog.w("拿不到 APK 路径，渠道 payload 按未注入处理")
            ""
        } else {
            // A null from readChannel becomes "" so the cache can tell "read, nothing found" apart
            // from "not read".
            readChannel(File(apkPath)).orEmpty()
        }
        cachedRaw = raw
        return raw.ifEmpty { null }
    }

    internal fun readChannel(apk: File): String? {
        if (!apk.isFile) {
            SdkLog.d("apk not readable: ${apk.absolutePath}")
            return null
        }
        return try {
            // Catching Throwable covers errors, not just exceptions, raised while the reader runs.
            ChannelReader.getRaw(apk)
        } catch (t: Throwable) {
            // payload_reader 缺失或读取失败时只告警，packageId 留空
            SdkLog.w("Walle payload_reader 不可用（${t.javaClass.simpleName}），packageId 留空；" +
                "检查宿主是否引了 com.meituan.android.walle:payload_reader")
            null
        }
    }

    /**
     * @param raw Walle 渠道 payload 原串。
     * 常态是 `{"packageId":"…","channelKey":"…"}`；也兼容直接往渠道里塞裸字符串。
     * 非 JSON 时整串当作分包码，长度落日志供核对；JSON 解析失败或缺 packageId 时返回 null。
     */
    internal fun extract(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null

        // Example: raw "  abc " trims to "abc". It does not start with "{", so "abc" itself is
        // returned as the packageId.
        if (!trimmed.startsWith("{")) {
            SdkLog.w("渠道 payload 不是 Walle 那套 JSON（length=${trimmed.length}），按裸串当分包码用；" +
                "请核对打包脚本写入的内容")
            return trimmed
        }
        // Text that starts with "{" but fails to parse returns null and does not fall back to the
        // bare-string path.
        val obj = parseObject(trimmed) ?: return null
        val id = obj.stringOf(PACKAGE_ID_KEY) ?: run {
            SdkLog.w("渠道 JSON 里没有 packageId，packageId 留空")
            return null
        }
        SdkLog.d("packageId 取自渠道 JSON 的 packageId，length=${id.length}")
        return id
    }

    /**
     * 渠道 JSON 里的 `channelKey`。只认 JSON payload；缺失只告警并返回 null。
     */
    internal fun extractChannelKey(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        // Unlike extract, a bare non-JSON payload or an empty one gives no channelKey and logs
        // nothing here.
        if (!trimmed.startsWith("{")) return null
        val obj = parseObject(trimmed) ?: return null
        val key = obj.stringOf(CHANNEL_KEY) ?: run {
            SdkLog.w("渠道 JSON 里没有 channelKey，channelKey 留空")
            return null
        }
        SdkLog.d("channelKey 取自渠道 JSON 的 channelKey，length=${key.length}")
        return key
    }

    private fun parseObject(value: String): JsonObject? = try {
        // asJsonObject throws for valid JSON that is not an object, such as an array. That is
        // caught below along with syntax errors.
        JsonParser.parseString(value).asJsonObject
    } catch (t: RuntimeException) {
        SdkLog.w("渠道 JSON 解析失败（${t.javaClass.simpleName}），渠道字段留空")
        null
    }

    private fun JsonObject.stringOf(key: String): String? {
        val element = get(key) ?: return null
        // Objects, arrays and JSON null are rejected. Numbers and booleans pass and are returned
        // in their string form.
        if (!element.isJsonPrimitive) return null
        val trimmed = try {
            element.asString.trim()
        } catch (e: RuntimeException) {
            return null
        }
        // A value that is only whitespace is treated as absent.
        return trimmed.ifEmpty { null }
    }

    /**
     * Only clears the cache. The next read or readChannelKey call reads the apk again.
     */
    internal fun reset() {
        cachedRaw = null
    }
}
