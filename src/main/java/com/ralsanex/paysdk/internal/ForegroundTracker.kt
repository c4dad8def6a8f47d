/*
 * Tracks whether the app has a started Activity by counting onActivityStarted and
 * onActivityStopped calls after attach registers callbacks on the Application; a stop counts only
 * for an Activity whose start was counted. change updates the count and notifies listeners only
 * when the count moves between zero and nonzero. visible stays true until attach succeeds and the
 * first callback arrives. detach unregisters and resets the count, the counted Activities and the
 * seen flag, so a later attach starts fresh.
 */
package com.ralsanex.paysdk.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import com.ralsanex.paysdk.internal.util.SdkLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * 前后台判定——通过 ActivityLifecycleCallbacks 统计已 started 的 Activity 数，有 started 的 Activity 即视为可见。
 * 可见性在前台/后台之间切换时通知监听者。
 *
 * 要求两个前提：
 *   - `applicationContext` 是 `Application`
 *   - API >= 23
 * 不满足时不挂载，按前台处理。
 */
internal class ForegroundTracker(
    private val appContext: Context,
) : ForegroundState {
    /**
     * The copy-on-write list lets change iterate while other threads add or remove listeners.
     * addIfAbsent stops the same lambda instance from being notified twice.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    override fun addOnChanged(listener: () -> Unit) {
        listeners.addIfAbsent(listener)
    }
    override fun removeOnChanged(listener: () -> Unit) {
        listeners.remove(listener)
    }

    @Volatile private var registered = false

    // 挂载后由回调累计的 started Activity 数，不低于 0
    private val startedCount = AtomicInteger(0)

    // 挂载后 start 被计数的 Activity；挂载前已 started 的不在其中，其 stop 不减计数
    private val counted = Collections.newSetFromMap(ConcurrentHashMap<Activity, Boolean>())

    // 本次挂载后是否收过任何 lifecycle 回调——还没收到时按前台处理
    @Volatile private var seenCallback = false

    // 是否已挂上生命周期回调
    val trackable: Boolean get() = registered

    // 没挂上或还没收到回调时按前台处理，否则看 started 计数
    override val visible: Boolean
        get() =
            when {
                !trackable -> true
                // Activities already started before attach produce no onActivityStarted, so a
                // count of zero means nothing until a first callback arrives.
                !seenCallback -> true
                else -> startedCount.get() > 0
            }

    /** 挂载；不支持追踪时不报错，留 "永远可见" 兜底 */
    override fun attach(): Boolean {
        // Repeated attach calls return true without registering the callbacks a second time.
        if (registered) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            SdkLog.d("前后台检测需要 API 23，当前 API=${Build.VERSION.SDK_INT}：在线时长按前台处理")
            return false
        }
        val app =
            appContext as? Application ?: run {
                SdkLog.w("前后台检测需要 applicationContext 是 Application：在线时长按前台处理")
                return false
            }
        app.registerActivityLifecycleCallbacks(callbacks)
        registered = true
        return true
    }

    /** 注销；幂等 */
    fun detach() {
        if (!registered) return
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(callbacks)
        // Clearing these means visible reports true again until a new attach receives a callback.
        registered = false
        startedCount.set(0)
        counted.clear()
        seenCallback = false
    }

    private fun change(delta: Int) {
        seenCallback = true
        // A stop without a matching counted start arrives as 0, so the clamp at 0 is only a
        // backstop against a negative count.
        val next = (startedCount.get() + delta).coerceAtLeast(0)
        val was = startedCount.getAndSet(next)
        val nowStarted = next > 0
        val wasStarted = was > 0
        // Example: going from 1 to 2 started Activities gives no notification. Going from 1 to 0
        // (true to false) notifies every listener once.
        if (nowStarted == wasStarted) return
        for (listener in listeners) {
            listener()
        }
    }

    /**
     * Kept in a field so detach unregisters the same instance that attach registered.
     */
    private val callbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                counted.add(activity)
                change(+1)
            }

            override fun onActivityStopped(activity: Activity) {
                // An Activity started before attach was never counted; its stop still marks a
                // callback as seen but leaves the count alone.
                change(if (counted.remove(activity)) -1 else 0)
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: android.os.Bundle?,
            ) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: android.os.Bundle,
            ) {}
        }
}
