/*
 * Reads Gson trees defensively. parseObject yields a root object. The key accessors take a
 * possibly null parent and fall back to null, an empty array or the caller's default when the key
 * is missing, JSON null or the wrong shape, so lookups can be chained, as in str(obj(root,
 * "data"), "url"). toInt and asText convert values already in hand.
 */
package com.ralsanex.paysdk.internal.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * JSON 解析工具：谨慎的层级/类型访问，任何异常返回安全的默认值。
 */
object Json {

    /** 解析字符串为 JsonObject，失败返回 null。 */
    fun parseObject(text: String?): JsonObject? {
        // Malformed JSON also gives null, and so does a root that is an array or primitive.
        if (text.isNullOrBlank()) return null
        return try {
            val el = JsonParser.parseString(text)
            if (el.isJsonObject) el.asJsonObject else null
        } catch (e: Exception) {
            null
        }
    }

    /** parent.key 为对象则返回，否则 null。 */
    fun obj(parent: JsonObject?, key: String): JsonObject? {
        val el = parent?.get(key) ?: return null
        return if (el.isJsonObject) el.asJsonObject else null
    }

    /** parent.key 为数组则返回，否则空数组（永不返回 null）。 */
    fun arr(parent: JsonObject?, key: String): JsonArray {
        val el = parent?.get(key) ?: return JsonArray()
        return if (el.isJsonArray) el.asJsonArray else JsonArray()
    }

    /** parent.key 转 String（容忍各类 JSON 类型），取不到返回 default。 */
    fun str(parent: JsonObject?, key: String, default: String = ""): String {
        val el = parent?.get(key) ?: return default
        if (el.isJsonNull) return default
        return when {
            // Primitives are unwrapped and trimmed, so the number 12 becomes "12", while objects
            // and arrays come back as their JSON text.
            el.isJsonPrimitive -> el.asString.trim()
            else -> el.toString()
        }
    }

    /** parent.key 转 Int（容忍 string/number 两种写法），取不到返回 default。 */
    fun int(parent: JsonObject?, key: String, default: Int = 0): Int {
        val el = parent?.get(key)
        if (el == null || el.isJsonNull || !el.isJsonPrimitive) return default
        // Decimals fall through to asDouble and are truncated, so "3.7" gives 3; a boolean
        // primitive makes asDouble throw, which gives default.
        return el.asString.trim().toIntOrNull()
            ?: runCatching { el.asDouble.toInt() }.getOrDefault(default)
    }

    /** parent.key 转 Long（容忍 string/number），取不到返回 default。 */
    fun long(parent: JsonObject?, key: String, default: Long = 0L): Long {
        val el = parent?.get(key)
        if (el == null || el.isJsonNull || !el.isJsonPrimitive) return default
        return el.asString.trim().toLongOrNull()
            ?: runCatching { el.asDouble.toLong() }.getOrDefault(default)
    }

    /** parent.key 转 Boolean，认 "true"/"1"/"yes" 与 JSON 布尔，其余返回 default。 */
    fun bool(parent: JsonObject?, key: String, default: Boolean = false): Boolean {
        val el = parent?.get(key) ?: return default
        if (el.isJsonNull) return default
        return try {
            if (el.isJsonPrimitive) {
                val s = el.asString.trim().lowercase()
                // The number 1 matches through its text "1" but 1.0 does not, and any other
                // primitive gives false rather than default.
                s == "true" || s == "1" || s == "yes"
            } else default
        } catch (_: Exception) {
            default
        }
    }

    /** 将任意值（可能是 Int/Number/String/JsonElement）稳健转为 Int。 */
    fun toInt(raw: Any?, default: Int = 0): Int = when (raw) {
        null -> default
        is Int -> raw
        is Number -> raw.toInt()
        is Boolean -> if (raw) 1 else 0
        is JsonPrimitive -> raw.asString.trim().toIntOrNull() ?: default
        else -> raw.toString().trim().toIntOrNull() ?: default
    }

    /** 将 JsonElement 原始文本（含双引号字符串）转为可读字符串。 */
    fun asText(el: JsonElement?, default: String = ""): String {
        if (el == null || el.isJsonNull) return default
        // Unlike str, the text is not trimmed.
        return if (el.isJsonPrimitive) el.asString else el.toString()
    }
}
