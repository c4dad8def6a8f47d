/*
 * Holds one process-wide package identifier, read either as an optional unsigned parameter or as a
 * signed field.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 包标识的进程内缓存。
 *  - [set] 写入（去首尾空白，空串表示清空）；
 *  - [asUnsignedParam] 作为非签名参数输出，空值时不带该 key；
 *  - [forSignedField] 作为签名字段输出原值（含空串）。
 */
internal object PackageId {
    /** 当前缓存值；空串表示未设置 */
    @Volatile var value: String = ""
        private set

    /** 写入新值并返回去空白后的结果；值变化时记日志（只记长度）。 */
    fun set(raw: String): String {
        val v = raw.trim()
        // The comparison uses the trimmed text, so " abc " after "abc" logs nothing.
        if (v != value) SdkLog.d("packageId " + (if (v.isEmpty()) "cleared" else "set (len=${v.length})"))
        value = v
        return v
    }

    /** 非签名参数：空值时返回空 map，不发 key。 */
    fun asUnsignedParam(): Map<String, String> =
        if (value.isEmpty()) emptyMap() else mapOf(PARAM_NAME to value)

    /** 签名字段：原值（空串也返回）。 */
    fun forSignedField(): String = value

    /** 参数名 */
    private const val PARAM_NAME = "packageId"
}
