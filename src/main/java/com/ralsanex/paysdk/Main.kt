/*
 * Wraps one Handler bound to the main Looper. post runs its action inline when already on the main
 * thread and queues it otherwise. postDelayed always queues and returns the Runnable that remove
 * needs to cancel it. runOnWorker mirrors post: from the main thread it hands the action to Io,
 * and on any other thread it runs inline.
 */
package com.ralsanex.paysdk

import android.os.Handler
import android.os.Looper
import com.ralsanex.paysdk.internal.util.Io

/**
 * Main-thread dispatch.
 * 调度到主线程。
 */
internal object Main {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * True if the calling thread is the process's main (UI) thread.
     * 调用线程是进程主（UI）线程时为 true。
     */
    fun isMain(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Run [action] synchronously if we're already on main, otherwise post
     * to the main handler.
     * 如果本来就在主线程就同步执行，否则派发到主 handler。
     */
    fun post(action: () -> Unit) {
        if (isMain()) {
            action()
        } else {
            handler.post(action)
        }
    }

    /**
     * Post [action] to the main handler after [delayMs]; the returned
     * Runnable can be passed to [remove].
     * 延迟派发到主 handler，返回的 Runnable 可交给 [remove] 取消。
     */
    fun postDelayed(delayMs: Long, action: () -> Unit): Runnable {
        // The caller needs this same instance to cancel the post, so it is created here and
        // returned.
        val r = Runnable { action() }
        handler.postDelayed(r, delayMs)
        return r
    }

    fun remove(runnable: Runnable?) {
        // A null handle is ignored, so a Runnable field that was never set can be passed without a
        // check.
        if (runnable != null) handler.removeCallbacks(runnable)
    }

    /**
     * Run blocking work off the main thread. If called from main, submit to
     * [Io]; otherwise run inline.
     */
    fun runOnWorker(action: () -> Unit) {
        // Off the main thread the action runs inline and blocks the calling thread until it
        // finishes.
        if (isMain()) Io.submit(action) else action()
    }
}
