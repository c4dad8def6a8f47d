/*
 * Tracks one cancellable request. cancel() raises the flag and cancels only the Call stored in
 * current at that moment. Code that stores a Call later must therefore check isCancelled itself.
 */
package com.ralsanex.paysdk.internal.net

import com.google.gson.JsonObject
import com.ralsanex.paysdk.internal.util.SdkLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import retrofit2.Call

/** 请求回执：支持取消。 */
class NetCall(
    private val cancelled: AtomicBoolean = AtomicBoolean(false),
    val current: AtomicReference<Call<JsonObject>?> = AtomicReference(null),
) {
    val isCancelled: Boolean get() = cancelled.get()
    fun cancel() {
        cancelled.set(true)
        // Failures from Call.cancel are only logged, so cancel() never throws.
        try { current.get()?.cancel() } catch (e: Exception) { SdkLog.w("cancel failed: ${e.javaClass.simpleName}") }
    }
}
