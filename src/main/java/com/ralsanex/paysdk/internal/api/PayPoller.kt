/*
 * Each poller polls one order once: start arms the first query, and stop or any final result ends
 * polling for good. Delayed queries go through runDelayed. Each query takes a queryGeneration
 * number, and its network callback is honoured only through acceptQuery. acceptQuery rejects stale
 * generations, clears the in-flight state, and then either schedules the next query or marks the
 * poller cancelled. All bookkeeping shared between threads changes under scheduleLock, while
 * onPaid and onError run outside that lock after acceptance.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderStatus

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 支付结果确认轮询：按间隔查询订单，发现 **paid** 即回调 onPaid；
 * CANCELLED 视为订单已被撤销并回调 onError；超过 payPollTimeoutMs 仍无定论则以超时报错。
 */
internal class PayPoller(
    private val config: SdkConfig,
    private val payRepository: PayOrderSource,
    // 延迟调度入口，默认 [Io.runDelayed]
    private val runDelayed: (Long, () -> Unit) -> ScheduledFuture<*> = Io::runDelayed,
) {
    /**
     * Set by stop or by any final result and never cleared, so start and probeNow do nothing after
     * that.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Only the first start call takes effect. A later call with a different order id is ignored.
     */
    private val started = AtomicBoolean(false)
    /**
     * True while one query is outstanding. poll returns early when it is set, so only one query
     * runs at a time.
     */
    private val querying = AtomicBoolean(false)
    /**
     * Bumped when a query starts, when its result is accepted, and on stop. A callback holding any
     * earlier number is rejected.
     */
    private val queryGeneration = AtomicLong(0)
    private val currentCall = AtomicReference<NetCall?>(null)
    private val delayed = AtomicReference<ScheduledFuture<*>?>(null)
    /**
     * Guarded by scheduleLock. It is bumped by every schedule and every cancel, so a timer that
     * fires after being replaced leaves the newer future in delayed untouched.
     */
    private var delayedGeneration = 0L
    private val scheduleLock = Any()
    private var orderId = ""
    private var onPaid: (OrderInfo) -> Unit = {}
    private var onError: (SdkException) -> Unit = {}
    private var deadline = 0L

    fun start(
        gameOrderId: String,
        onPaid: (OrderInfo) -> Unit,
        onError: (SdkException) -> Unit,
    ) {
        // cancelled is checked again inside the lock, so a stop that lands between the CAS and the
        // lock prevents the order from being armed.
        if (!cancelled.get() && started.compareAndSet(false, true)) {
            synchronized(scheduleLock) {
                if (cancelled.get()) return
                orderId = gameOrderId
                this.onPaid = onPaid
                this.onError = onError
                // For example, a payPollTimeoutMs of 60000 set at time T means that any poll
                // starting after T+60000 fails with a timeout.
                deadline = System.currentTimeMillis() + config.payPollTimeoutMs
                scheduleLocked(800L) // 首次查询前的短暂延迟
            }
        }
    }

    /** 立即查询一次（仅在已启动且未停止时），并撤掉已排队的延迟查询。 */
    fun probeNow() {
        // If a query is already in flight, poll returns without querying. Acceptance of that
        // result then schedules the next query after payPollIntervalMs.
        if (!started.get() || cancelled.get()) return
        cancelDelayed()
        poll()
    }

    /** 停止轮询：撤掉延迟查询并取消进行中的网络请求。 */
    fun stop() {
        synchronized(scheduleLock) {
            // cancelled is set first so that scheduleLocked refuses new timers. The generation is
            // then bumped so that late callbacks fail acceptQuery and never reach onPaid or
            // onError.
            cancelled.set(true)
            queryGeneration.incrementAndGet()
            cancelDelayedLocked()
            currentCall.getAndSet(null)?.cancel()
        }
    }

    private fun cancelDelayed() = synchronized(scheduleLock) { cancelDelayedLocked() }

    private fun cancelDelayedLocked() {
        // cancel(false) does not interrupt a task that is already running. That task still calls
        // poll, and poll then returns because of cancelled or querying.
        delayedGeneration++
        delayed.getAndSet(null)?.cancel(false)
    }

    private fun scheduleLocked(delayMs: Long) {
        if (cancelled.get()) return
        val generation = ++delayedGeneration
        val future = runDelayed(delayMs) {
            synchronized(scheduleLock) {
                if (delayedGeneration == generation) delayed.set(null)
            }
            poll()
        }
        // If the generation moved or the poller was cancelled while runDelayed ran, the new future
        // is cancelled instead of being stored.
        if (delayedGeneration != generation || cancelled.get()) {
            future.cancel(false)
            return
        }
        delayed.set(future)
    }

    private enum class QueryDisposition { RETRY, PAID, REVOKED, FAIL }

    /** 在网络回调上仍确认本 generation：stop/terminal 后旧 NetCall 晚回不得改状态。 */
    private fun acceptQuery(generation: Long, disposition: QueryDisposition):
        Boolean = synchronized(scheduleLock) {
        // A result is rejected if its generation is old, the poller is stopped, or no query is
        // marked in flight.
        if (generation != queryGeneration.get() || cancelled.get() || !querying.get()) {
            return false
        }
        querying.set(false)
        currentCall.set(null)
        // Bumping the generation here means a second delivery for the same query is rejected.
        queryGeneration.incrementAndGet()
        when (disposition) {
            QueryDisposition.RETRY -> scheduleLocked(config.payPollIntervalMs)
            // Any final disposition stops the poller, so the caller's onPaid or onError runs only
            // for the accepted result.
            QueryDisposition.PAID, QueryDisposition.REVOKED, QueryDisposition.FAIL -> {
                cancelled.set(true)
                cancelDelayedLocked()
            }
        }
        true
    }

    private fun poll() {
        val generation = synchronized(scheduleLock) {
            if (cancelled.get() || !started.get()) return
            if (!querying.compareAndSet(false, true)) return
            queryGeneration.incrementAndGet().also { currentCall.set(null) }
        }
        // The timeout is checked before each query and goes through acceptQuery, so a concurrent
        // stop suppresses the timeout error.
        if (System.currentTimeMillis() > deadline) {
            if (acceptQuery(generation, QueryDisposition.FAIL)) {
                onError(
                    SdkException(
                        "SDK_PAY_RESULT_TIMEOUT",
                        "支付结果确认超时（订单 ${orderId.takeLast(8)}）。" +
                            "款项可能已扣，发货以服务端发货回调为准，客户端无需对账，切勿直接判定失败",
                        SdkErrorCategory.PAY,
                    )
                )
            }
            return
        }
        // If queryOrder throws synchronously, the query is treated as FAIL and the error is
        // reported once.
        val pending = try {
            payRepository.queryOrder(
                orderId,
                SdkCallback.of(
                    onStatus@{ info ->
                        val disposition = when {
                            // paid is tested before CANCELLED, so a status that is paid always
                            // counts as PAID.
                            info.status.paid -> QueryDisposition.PAID
                            info.status == OrderStatus.CANCELLED -> QueryDisposition.REVOKED
                            else -> QueryDisposition.RETRY
                        }
                        if (!acceptQuery(generation, disposition)) return@onStatus
                        when (disposition) {
                            QueryDisposition.PAID -> {
                                SdkLog.i("order paid: ${info.gameOrderId} status=${info.status}")
                                onPaid(info)
                            }
                            QueryDisposition.REVOKED -> {
                                SdkLog.w("order revoked by backend: ${info.gameOrderId}")
                                onError(
                                    SdkException(
                                        "SDK_ORDER_REVOKED",
                                        "订单（${orderId.takeLast(8)}）已撤销，请重新下单",
                                        SdkErrorCategory.PAY,
                                    )
                                )
                            }
                            // RETRY 已在 acceptQuery 中排好下一次查询
                            else -> {}
                        }
                    },
                    { exception ->
                        // 可重试错误继续轮询，否则终止并回调 onError
                        val disposition = if (exception.retryable) {
                            QueryDisposition.RETRY
                        } else {
                            QueryDisposition.FAIL
                        }
                        // Only FAIL reaches onError. For a RETRY, acceptQuery has already
                        // scheduled the next query.
                        if (acceptQuery(generation, disposition) &&
                            disposition == QueryDisposition.FAIL
                        ) {
                            onError(exception)
                        }
                    },
                )
            )
        } catch (throwable: Throwable) {
            if (acceptQuery(generation, QueryDisposition.FAIL)) {
                onError(SdkException.fromThrowable(throwable))
            }
            return
        }
        // The callback may have finished before queryOrder returned, bumping the generation. In
        // that case, or after a stop, the handle is not stored and is cancelled instead.
        var accepted = true
        synchronized(scheduleLock) {
            if (generation == queryGeneration.get() && !cancelled.get()) {
                currentCall.set(pending)
            } else {
                accepted = false
            }
        }
        if (!accepted || cancelled.get()) pending.cancel()
    }
}
