package com.ralsanex.paysdk

import android.os.Looper
import com.ralsanex.partnerstub.PartnerStubServer
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: a config pointing at the stand-in server, and waiting on main-thread callbacks. */
internal object SdkTestSupport {

    fun config(server: PartnerStubServer): SdkConfig.Builder =
        SdkConfig.builder(server.baseUrl()).gameId(server.gameId()).allowHttp(true)

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            Thread.sleep(10)
        }
    }

    /** A callback that records its outcome; [await] waits for it and returns the result or throws the error. */
    class Capture<T> : SdkCallback<T>() {
        @Volatile var result: T? = null
        @Volatile var error: SdkException? = null
        @Volatile var done = false
        override fun onSuccess(result: T) { this.result = result; done = true }
        override fun onFailure(error: SdkException) { this.error = error; done = true }
        fun await(): T { awaitMain { done }; error?.let { throw it }; return result as T }
        fun awaitError(): SdkException { awaitMain { done }; return error ?: error("expected a failure, got $result") }
    }
}
