/*
 * Sends a player-online heartbeat on a repeating timer, and also right after login or a return to
 * the foreground. start() registers the foreground and session callbacks, reports once and begins
 * a chain in which each Io.runDelayed tick reports if the gate is open and then schedules the next
 * tick. stop() clears running and bumps generation, which ends any pending tick. Report callbacks
 * only update echoedSeconds and the failure counter, and the next scheduling step reads them.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SessionListener
import com.ralsanex.paysdk.internal.api.HeartbeatRepository
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 玩家在线心跳调度器。
 *
 *  - 间隔：服务端回显值优先，其次初始化间隔，都没有则 60s 兜底；夹紧到 [10s, 1h]；
 *  - 一条单链：beatNow → scheduleNext → 到点再发并排下一次；
 *  - 仅在启用心跳、已登录且前台可见时上报；闸门关闭时不发报，但仍排下一拍；
 *  - 登录成功 / 回到前台时立即报一次；
 *  - 服务端回显的新间隔只记录下来，在下一次排程时生效；
 *  - 连续失败只有第一次记 WARN，其余记 DEBUG。
 */
internal class HeartbeatScheduler(
    private val config: SdkConfig,
    private val session: SessionManager,
    private val foreground: ForegroundTracker,
    private val repository: HeartbeatRepository,
    /** 初始间隔秒（用 provider 延迟读取） */
    private val initIntervalSeconds: () -> Int,
) {

    /**
     * Lets only one caller of start() or stop() get past compareAndSet; beatNow and every timer
     * tick also check it.
     */
    private val running = AtomicBoolean(false)

    /** start/stop 代数：stop 后旧的定时链发现代数不一致即终止 */
    private val generation = AtomicInteger(0)

    /** 连续失败次数：仅首条进 WARN，其余 DEBUG；成功即归零 */
    @Volatile private var consecutiveFailures: Int = 0

    /** 服务端回显的间隔秒（0 表示未回显）；不影响已排定的下一次定时点 */
    @Volatile private var echoedSeconds: Int = 0

    fun start() {
        if (!config.heartbeatEnabled) {
            SdkLog.i("heartbeat disabled by SdkConfig")
            return
        }
        // A second start() while running does nothing, so listeners and chains are never doubled.
        if (!running.compareAndSet(false, true)) return
        // onResumed is registered only when attach() returns true, but stop() removes and detaches
        // either way.
        if (foreground.attach()) foreground.addOnChanged(onResumed)
        session.addObserver(observer)
        SdkLog.i("heartbeat started, interval=${currentIntervalMs() / 1000}s")
        // 立即报一次，再排下一次定时发送
        beatNow()
        // The chain starts even if the immediate report was gated off.
        scheduleNext()
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // Example: a pending tick captured g=0; stop makes it 1 and a quick start() begins a chain
        // with g=1; the old tick sees running=true but 1≠0 and stops.
        generation.incrementAndGet()  // 让已排定的旧链失效
        session.removeObserver(observer)
        foreground.removeOnChanged(onResumed)
        foreground.detach()
        SdkLog.d("heartbeat stopped")
    }

    // ---------- 调度 ----------

    /** 立即报一次（运行中且满足 [shouldReport] 时）。 */
    private fun beatNow() {
        // Also stops login or foreground callbacks that arrive after stop().
        if (!running.get()) return
        if (!shouldReport()) return
        repository.report(
            SdkCallback.of(
                { hb ->
                    consecutiveFailures = 0
                    // A zero or negative echo is ignored, and nothing shown resets echoedSeconds,
                    // so a stored echo outlasts stop/start.
                    if (hb.heartbeatIntervalSeconds > 0 &&
                        hb.heartbeatIntervalSeconds != echoedSeconds
                    ) {
                        echoedSeconds = hb.heartbeatIntervalSeconds
                        SdkLog.i(
                            "heartbeat interval -> ${currentIntervalMs() / 1000}s（服务端回显，下一起效）",
                        )
                    }
                },
                { e ->
                    consecutiveFailures++
                    val reason = "heartbeat failed: ${e.code} ${e.message}"
                    // Example: three failures in a row log WARN, DEBUG, DEBUG; one success resets
                    // the count, so the next failure is WARN again.
                    if (consecutiveFailures == 1) SdkLog.w(reason) else SdkLog.d(reason)
                },
            ),
        )
    }

    /** 上报闸门：启用心跳 && 已登录 && 前台可见 */
    private fun shouldReport(): Boolean =
        config.heartbeatEnabled && session.isLoggedIn && foreground.visible

    /** 排下一次定时发送；带代数快照，旧链不得续推 */
    private fun scheduleNext() {
        val g = generation.get()
        Io.runDelayed(currentIntervalMs()) {
            // 已停止或代数变化时不再续排，链自然终止
            if (running.get() && generation.get() == g) {
                // The interval for the next tick is read when scheduleNext runs, so an echo whose
                // callback arrives later applies one tick later.
                if (shouldReport()) beatNow()
                scheduleNext()
            }
        }
    }

    /** 当前生效间隔 ms：服务端回显 > 初始化间隔 > 60s 兜底；夹紧 [10s, 1h] */
    private fun currentIntervalMs(): Long {
        // Examples: init 0 with no echo gives 60 and 60_000 ms; init 5 gives 5_000, raised to
        // 10_000; an echo of 7200 gives 7_200_000, lowered to 3_600_000. Multiplying by 1000L
        // avoids Int overflow.
        var sec = initIntervalSeconds()
        if (echoedSeconds > 0) sec = echoedSeconds
        else if (sec <= 0) sec = DEFAULT_INTERVAL_SECONDS
        return (sec * 1000L).coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
    }

    /** 前后台变化回调：变为可见时立即补报一次 */
    private val onResumed: () -> Unit = {
        if (foreground.visible) beatNow()
    }

    /** 登录成功立即报一次 */
    private val observer = object : SessionListener {
        override fun onLoginSuccess(result: LoginResult) {
            beatNow()
        }
    }

    private companion object {
        /** 拿不到间隔时的兜底秒 */
        const val DEFAULT_INTERVAL_SECONDS = 60

        const val MIN_INTERVAL_MS = 10_000L
        const val MAX_INTERVAL_MS = 3_600_000L
    }
}
