/*
 * Shares cancellation state between a caller and RemoteImage.load. cancel raises the flag and then
 * cancels whatever Call load has stored, while load checks the flag again after storing its Call.
 */
package com.ralsanex.paysdk.internal.util

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call

/**
 * [RemoteImage.load] 返回的异步加载句柄：调用方可用来取消尚未完成的请求。
 */
class RemoteImageCall(
    private val cancelled: AtomicBoolean = AtomicBoolean(false),
    val current: AtomicReference<Call?> = AtomicReference(null),
) {
    val isCancelled: Boolean get() = cancelled.get()

    fun cancel() {
        cancelled.set(true)
        // 取消失败只记录异常类型
        try {
            current.get()?.cancel()
        } catch (e: Exception) {
            SdkLog.w("remote image cancel failed: ${e.javaClass.simpleName}")
        }
    }
}
