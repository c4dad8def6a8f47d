/*
 * Process-wide holder for a trimmed channelKey, kept in a volatile field so reads and writes are
 * seen across threads.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 渠道标识 channelKey 的当前值；没设置时是空串
 */
object ChannelKey {

    @Volatile
    private var stored: String = ""

    val value: String get() = stored

    /** trim 后存下并返回；值有变化时打日志 */
    fun set(raw: String): String {
        val v = raw.trim()
        if (v != stored) {
            // The log gives only the length, never the key. Input that is all whitespace counts as
            // cleared.
            SdkLog.d("channelKey ${if (v.isEmpty()) "cleared" else "set (len=${v.length})"}")
        }
        stored = v
        return v
    }

    fun forSignedField(): String = stored
}
