/*
 * Keeps a server-minus-device clock offset. It is loaded from SecureStore at construction and
 * written back whenever it changes, and nowMillis adds it to device time. onResponseDate updates
 * it from HTTP Date headers and records the estimated server time with a monotonic clock reading,
 * so resyncAfterReplay can advance it by the time elapsed since. resyncAfterReplay can act only
 * after this instance has seen at least one parseable header, because lastServerTime is not
 * persisted.
 */
package com.ralsanex.paysdk.internal.net

import com.ralsanex.paysdk.internal.storage.SecureStore
import com.ralsanex.paysdk.internal.util.SdkLog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * 时间同步。
 * 每次请求响应读 `Date` 头纠偏 ts 偏移（持久化）；检测到 ts 重放时
 * 用最近一次的服务器时间强制校正偏移。
 */
class TimeSync(private val store: SecureStore) {

    /**
     * Restored from the store under KEY_OFFSET; it starts at 0 when nothing is saved.
     */
    private val offsetMillis = AtomicLong(store.getLong(KEY_OFFSET, 0L))

    /** 最近一次响应时间推算出的服务器时刻（毫秒）。 */
    private val lastServerTime = AtomicLong(0L)

    /** 记录 [lastServerTime] 时的单调时钟（System.nanoTime）。 */
    private val lastServerNanos = AtomicLong(0L)

    /** 当前偏移（毫秒）。 */
    val offset: Long get() = offsetMillis.get()

    /** 已修正后的"当前服务器时间"（毫秒）。 */
    fun nowMillis(): Long = System.currentTimeMillis() + offsetMillis.get()

    /**
     * 用单次请求的服务器 Date 修正偏移。
     * @param dateHeader 响应 `Date` 头（RFC1123）
     * @param elapsedMillis 本次请求往返耗时（用于补偿单向延迟）
     */
    fun onResponseDate(dateHeader: String?, elapsedMillis: Long) {
        // A null, blank or unparsable header returns here without touching lastServerTime or the
        // offset.
        val serverMillis = parseHttpDate(dateHeader) ?: return
        // 服务器当前时刻 ≈ 服务器时间 + 往返耗时/2
        val serverNow = serverMillis + elapsedMillis / 2
        lastServerTime.set(serverNow)
        lastServerNanos.set(System.nanoTime())
        val localNow = System.currentTimeMillis()
        val newOffset = serverNow - localNow
        val old = offsetMillis.get()
        // Example: with old 5000 ms, new 6500 differs by 1500 and is ignored, while new 7200 is
        // stored.
        if (abs(newOffset - old) < 2_000) return // 偏差<2s 不用频繁改写
        offsetMillis.set(newOffset)
        store.putLong(KEY_OFFSET, newOffset)
        SdkLog.d("time offset updated: ${newOffset}ms")
    }

    /**
     * 检测到 ts 重放时调用：用所保存的服务器时间强制校正偏移。
     * @return 是否进行了有效校正（偏移发生明显变化则重发）
     */
    fun resyncAfterReplay(): Boolean {
        // 用最后一次记录的服务器时间校正偏移
        val server = lastServerTime.get()
        // 0 means no Date header has been handled by this instance yet.
        if (server <= 0L) return false
        // The recorded server time is advanced by the monotonic time elapsed since it was recorded,
        // so a replay met 10 s later still yields the server's current time, even if the device
        // clock was changed in between.
        val elapsed = (System.nanoTime() - lastServerNanos.get()) / 1_000_000
        val newOffset = server + elapsed - System.currentTimeMillis()
        val old = offsetMillis.get()
        // This threshold is lower than the 2 s used in onResponseDate, so smaller drifts are
        // corrected here.
        if (abs(newOffset - old) < 1_000) return false
        SdkLog.w("replay detected, correcting ts offset from ${old}ms to ${newOffset}ms")
        offsetMillis.set(newOffset)
        store.putLong(KEY_OFFSET, newOffset)
        return true
    }

    // RFC1123: "EEE, dd MMM yyyy HH:mm:ss zzz"
    private fun parseHttpDate(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            // A new formatter per call means no formatter state is shared between threads.
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("GMT")
            // A parse failure is caught below and yields null.
            fmt.parse(value)?.time
        } catch (e: Exception) { null }
    }

    companion object { private const val KEY_OFFSET = "sdk_server_time_offset" }
}
