/*
 * Pure decision functions for the payment flow. Each one maps plain inputs to an enum or a Boolean
 * and changes no state. Together they cover terminal checks and allowed state transitions, how a
 * launch result is settled, what to do with an in-flight order, and how to react when the app
 * resumes.
 */
package com.ralsanex.paysdk.internal.api

import android.app.Activity
import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ForegroundState
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.OrderTicket
import com.ralsanex.paysdk.model.PayResult
import com.ralsanex.paysdk.pay.CashierParser
import com.ralsanex.paysdk.pay.LaunchListener
import com.ralsanex.paysdk.pay.PayLauncher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

internal val AttemptState.isTerminal: Boolean get() = this == AttemptState.SUCCEEDED || this == AttemptState.FAILED ||
    this == AttemptState.CANCELLED || this == AttemptState.SUPERSEDED

/** 支付状态 from → to 的转换是否合法。 */
internal fun attemptStateAllows(from: AttemptState, to: AttemptState): Boolean = when (to) {
    // Success is only reachable from POLLING, so a launch result can never mark an attempt
    // SUCCEEDED directly.
    AttemptState.SUCCEEDED -> from == AttemptState.POLLING
    // 终结类转换：只要当前还不是终态即可
    AttemptState.FAILED, AttemptState.CANCELLED, AttemptState.SUPERSEDED -> !from.isTerminal
    // CREATING is only entered from RENEWING, so the first attempt cannot pass this check for
    // CREATING.
    AttemptState.CREATING -> from == AttemptState.RENEWING
    AttemptState.LAUNCHING -> from == AttemptState.CREATING || from == AttemptState.RELAUNCHING
    AttemptState.POLLING -> from == AttemptState.LAUNCHING
    // RENEWING / RELAUNCHING 不经本转换进入
    AttemptState.RENEWING, AttemptState.RELAUNCHING -> false
}

/** 支付发起结果的结算方式。 */
internal fun launchSettlement(launched: Boolean, userCancelled: Boolean, success: Boolean): LaunchSettlement {
    // The branch order sets priority: userCancelled wins even when launched and success are both
    // true, and success is only considered once launched is true.
    return when {
        // 用户主动取消 → 撤单
        userCancelled -> LaunchSettlement.CANCELLED
        // 根本未拉起 → 纯失败
        !launched -> LaunchSettlement.NEVER_OPENED
        // 支付方回报成功 → 立即补查一次
        success -> LaunchSettlement.PROBE_NOW
        // 状态未知 → 继续轮询
        else -> LaunchSettlement.KEEP_POLLING
    }
}

/** 已有进行中订单时如何接管：订单号为空则拒绝重复，否则顶替并重新拉起。 */
internal fun decideTakeover(inFlightOrderId: String): Takeover =
    if (inFlightOrderId.isEmpty()) Takeover.REJECT_DUPLICATE else Takeover.SUPERSEDE_AND_RELAUNCH

/** App 回到前台时的处理动作。 */
internal fun resumeAction(
    trackable: Boolean,
    settled: Boolean,
    sawBackground: Boolean,
    handled: Boolean,
    visible: Boolean,
): ResumeAction = when {
    // Settled and untrackable attempts are ignored before visibility is checked, so neither of
    // them ever records MARK_BACKGROUND.
    settled -> ResumeAction.NONE
    !trackable -> ResumeAction.NONE
    // 不可见：只记下曾进入后台
    !visible -> ResumeAction.MARK_BACKGROUND
    // A probe needs three things: the app was seen in the background, it has not already been
    // handled, and it is now visible.
    !sawBackground -> ResumeAction.NONE
    handled -> ResumeAction.NONE
    else -> ResumeAction.PROBE_AND_ARM
}

/*
 * Starts and tracks payment attempts. pay() deduplicates on a productId|amount|payType key, then
 * either renews the session and creates an order, or re-fetches the cashier when an order id is
 * already known. relaunch() always takes the re-fetch route. Each Attempt parses the cashier
 * parameters, picks a launcher, starts polling once the cashier reports it opened, and probes the
 * order when the app returns to the foreground. An attempt ends through succeed, fail or
 * supersede, which tear down its call, poller, timer and watcher and post the callback via
 * dispatchCallback.
 */
/**
 * 支付发起流程（pay / relaunch）：同一 (productId, amount, payType) 同时只保留一次在途发起。
 * 重复发起由 decideTakeover 裁决：拒绝（INVALID_ARGUMENT），或在已有服务端订单时由新调用取代旧调用（旧调用 SUPERSEDED），
 * 新调用重取收银台而不新建订单；换支付方式需调用方走 relaunch。
 * 拿到 gameOrderId 后：拉起收银台 → 轮询 → 幂等回调。
 */
internal class PayFlow(
    private val config: SdkConfig,
    private val payRepository: PayOrderSource,
    private val authRepository: PaySessionSource,
    private val launchers: () -> List<PayLauncher>,
    private val supportedPayTypes: () -> List<String>,
    private val foreground: ForegroundState,
    private val runDelayed: (Long, () -> Unit) -> ScheduledFuture<*> = { delay, task -> Io.runDelayed(delay, task) },
    private val dispatchCallback: ((() -> Unit) -> Unit) = { Main.post(it) },
) {
    // Set by release() and read under lifecycleLock, so no attempt can register after release()
    // has taken its snapshot.
    @Volatile
    private var released = false
    // Holds only pay() attempts, by key. cleanup removes an entry only while it still maps to that
    // attempt, so a successor's entry survives its predecessor's cleanup.
    private val inFlight = ConcurrentHashMap<String, Attempt>()
    // Every registered attempt, including keyless relaunch ones, so release() can reach all of
    // them.
    private val attempts = ConcurrentHashMap.newKeySet<Attempt>()
    // Makes the released check and the insertion into attempts and inFlight one atomic step
    // relative to release().
    private val lifecycleLock = Any()

    fun pay(
        activity: Activity,
        productId: String,
        amount: Int,
        payType: String,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) {
        // A blank payType uses the default, so "" and "WechatPay_APP" share a key: ("gem", 600,
        // "") gives "gem|600|WechatPay_APP".
        val effectivePayType = payType.ifBlank { PayTypeDefault.APP }
        val key = "$productId|$amount|$effectivePayType"
        // These are decided inside the lock and acted on after it, so callbacks and network work
        // never run while lifecycleLock is held.
        var superseded = false
        var existing: Attempt? = null
        val created: Attempt?
        var rejected: SdkException? = null
        synchronized(lifecycleLock) {
            if (released) {
                rejected = SdkException.cancelled("SDK 已释放")
                created = null
            } else {
                // 仍在进行中的才算重复；已终态的视为过期残留，直接覆盖
                existing = inFlight[key]?.takeIf { !it.isTerminal() }
                // This is empty when there is no live attempt or it has no order id yet. It drives
                // both the takeover verdict and the starting state of the new attempt.
                val existingOrderId = existing?.orderId.orEmpty()
                if (existing != null && decideTakeover(existingOrderId) == Takeover.REJECT_DUPLICATE) {
                    // 同支付方式重复发起 → 本地拒绝（换支付方式请调 relaunchPay）
                    rejected = SdkException(
                        "SDK_INVALID_ARGUMENT",
                        "该支付方式正在处理中，请勿重复点击；如需换支付方式请调用 relaunchPay()",
                        SdkErrorCategory.VALIDATION,
                    )
                    created = null
                } else {
                    // 已有服务端订单：新调用取代旧调用（旧 SUPERSEDED），走重取收银台，不新建单；
                    // 无订单号则新建订单。
                    created = Attempt(
                        key = key,
                        callback = callback,
                        productId = productId,
                        amount = amount,
                        payType = effectivePayType,
                        initialState = if (existingOrderId.isEmpty()) {
                            // RENEWING is the state startNewPayment requires; RELAUNCHING is the
                            // state startRelaunch requires.
                            AttemptState.RENEWING
                        } else {
                            AttemptState.RELAUNCHING
                        },
                        initialOrderId = existingOrderId,
                    )
                    // The new attempt is mapped before the old one is superseded, so the key never
                    // maps to nothing in between.
                    attempts.add(created)
                    inFlight[key] = created
                    // supersede() returns false if the old attempt went terminal after the
                    // isTerminal check above; superseded then stays false and the new attempt is
                    // failed below.
                    superseded = existing?.supersede() == true
                }
            }
        }
        // A rejected call never entered either map, so only its callback needs posting.
        rejected?.let {
            SdkLog.w("pay rejected locally: $key ${it.message}")
            dispatchCallback { callback.onFailure(it) }
            return
        }
        // created is set on every path where rejected stayed null.
        val attempt = checkNotNull(created)
        // Reaching here with existing set means a takeover was accepted and the new attempt
        // inherited existing's order id.
        if (existing != null) {
            if (!superseded) {
                // 旧调用已在终态（成功/失败回调已发出）→ 宿主须感知本次被忽略，不得静默丢弃
                attempt.fail(
                    SdkException(
                        "SDK_INVALID_ARGUMENT",
                        "上一发支付已终结，请重新发起",
                        SdkErrorCategory.VALIDATION,
                    ),
                )
                return
            }
            // 取代：旧调用已 SUPERSEDED；新调用走「重取收银台」拉起支付，不新建订单
            SdkLog.w(
                "pay superseded the in-flight one: $key order=${attempt.orderId}" +
                    "，改用重取收银台，不新建订单",
            )
            // Re-fetches the cashier for the inherited order instead of creating a second order.
            attempt.startRelaunch(activity, attempt.orderId)
            return
        }
        // No live attempt for this key: renew the session, then create a fresh order.
        attempt.startNewPayment(activity, options)
    }

    // Relaunch attempts carry a null key, so they never enter inFlight and are neither
    // deduplicated nor able to supersede a pay() attempt. The "" productId and 0 amount serve only
    // as PayResult fallbacks.
    fun relaunch(activity: Activity, gameOrderId: String, payType: String, callback: SdkCallback<PayResult>) {
        val attempt = synchronized(lifecycleLock) {
            if (released) {
                null
            } else {
                // Starting in RELAUNCHING is what lets startRelaunch pass its isActive check.
                Attempt(null, callback, "", 0, payType, AttemptState.RELAUNCHING, gameOrderId).also {
                    attempts.add(it)
                }
            }
        }
        if (attempt == null) {
            // Posted through dispatchCallback like every other result, never invoked inline.
            dispatchCallback { callback.onFailure(SdkException.cancelled("SDK 已释放")) }
            return
        }
        attempt.startRelaunch(activity, gameOrderId)
    }

    // Sets released and copies attempts under the lock, then fails each one outside it. fail's
    // cleanup removes entries from attempts, which is why a copy is iterated. An attempt whose
    // transition is refused gets no second callback.
    fun release() {
        val activeAttempts = synchronized(lifecycleLock) {
            released = true
            attempts.toList()
        }
        activeAttempts.forEach { attempt ->
            attempt.fail(SdkException.cancelled("SDK 已释放"))
        }
    }

    // Used only when the caller passes a blank payType.
    private object PayTypeDefault {
        const val APP = "WechatPay_APP"
    }

    private companion object {
        /** 回前台后等待结果确认的最长时间，超时出「订单未确认」 */
        const val RESUME_CONFIRM_WINDOW_MS = 60_000L
    }

    // A single payment attempt driven as a state machine. State changes go through transition
    // under lock. The cancel handles (networkCall, poller, resumeTask, foregroundWatcher) are
    // stored under the same lock only while the state is non-terminal, and cleanup swaps them all
    // out under that lock. A handle attached concurrently is therefore either caught by cleanup or
    // refused and released by its attacher.
    private inner class Attempt(
        private val key: String?,
        val callback: SdkCallback<PayResult>,
        val productId: String,
        val amount: Int,
        val payType: String,
        initialState: AttemptState,
        initialOrderId: String,
    ) {
        // 单一状态机；以 RELAUNCHING 起步表示已知订单号，直接重取收银台
        private val lock = Any()

        /**
         * Volatile so isActive and the foreground watcher can read it without the lock. It is
         * written only inside transition.
         */
        @Volatile
        var state: AttemptState = initialState
            private set

        /**
         * Starts as the inherited order id (possibly empty) and is replaced by the ticket's
         * gameOrderId once create or relaunch succeeds. A later duplicate pay() reads it to choose
         * between takeover and rejection.
         */
        @Volatile
        var orderId: String = initialOrderId
            private set

        /**
         * onLaunched sets this before its transition. onFinished reads it to tell "cashier opened"
         * apart from "never opened".
         */
        @Volatile
        var launched = false
            private set

        val sawBackground = AtomicBoolean(false) // 拉起过程中是否曾离开前台
        val resumeHandled = AtomicBoolean(false) // 回前台确认只触发一次

        /** 状态转换：合法性由 attemptStateAllows 判定，非法转换返回 false */
        fun transition(to: AttemptState): Boolean {
            // The legality check and the write share one lock, so two racing transitions are
            // judged one after the other against the current state. succeed, fail and supersede
            // act only when their own transition was accepted.
            synchronized(lock) {
                if (!attemptStateAllows(state, to)) return false
                state = to
                return true
            }
        }

        /**
         * 后台异步步骤（鉴权续期 / 下单 / 拉起）仅在状态仍为发起方预期时继续——防已失败/已取消的发起链复活后
         * 拉起收银台、或对终态订单继续建轮询与回前台观察者。
         */
        fun isActive(expected: AttemptState? = null): Boolean {
            // Reads state once so both conditions see the same value. A null expected accepts any
            // non-terminal state.
            val cur = state
            return !cur.isTerminal && (expected == null || cur == expected)
        }

        /** 该发起是否已终态，与 isActive 的终态判定同源。 */
        fun isTerminal(): Boolean = state.isTerminal

        private var networkCall: NetCall? = null

        // 仅在状态仍为预期时记下取消句柄；已终态或状态已变则立即取消该请求
        fun attachCall(call: NetCall, expected: AttemptState) {
            // Either the call is stored before cleanup swaps it out, so cleanup cancels it, or it
            // is refused here and cancelled below.
            val reject = synchronized(lock) {
                if (state.isTerminal || state != expected) {
                    return@synchronized true
                }
                networkCall = call
                false
            }
            if (reject) {
                // Cancelled outside the lock, like every handle teardown in this class.
                call.cancel()
            }
        }

        // 仅在状态仍为预期时发起请求，否则返回 null；调用方用 attachCall 记下返回的 Call 以便取消。
        fun startRequest(expected: AttemptState, block: () -> NetCall): NetCall? {
            // This check is not atomic with block(); attachCall re-checks the state after the
            // request has been issued.
            if (!isActive(expected)) return null
            return block()
        }

        /**
         * Stored by attachPoller; taken and stopped by cleanup.
         */
        private var poller: PayPoller? = null

        private var foregroundWatcher: (() -> Unit)? = null
        /**
         * The confirmation-window timer from handleResume; cleanup cancels it without
         * interrupting.
         */
        private var resumeTask: ScheduledFuture<*>? = null

        // 已终态则不挂新 poller，由调用方停掉
        private fun attachPoller(next: PayPoller): Boolean = synchronized(lock) {
            // Returns false once terminal, so launchCashier stops the poller it just built.
            if (state.isTerminal) false else { poller = next; true }
        }

        /**
         * If the attempt is already terminal, the timer is cancelled rather than stored so the
         * window cannot fire for a finished attempt.
         */
        private fun attachResumeTask(task: ScheduledFuture<*>) {
            val staleTask = synchronized(lock) {
                if (state.isTerminal) {
                    true
                } else {
                    resumeTask = task
                    false
                }
            }
            if (staleTask) {
                task.cancel(false)
            }
        }

        /**
         * Proceeds only from RENEWING, the state pay() gives a new key with no order id.
         */
        fun startNewPayment(activity: Activity, options: OrderOptions) {
            if (!isActive(AttemptState.RENEWING)) {
                return
            }
            val supported = supportedPayTypes()
            // The match ignores case, so "alipay_app" matches a configured "AliPay_APP". An empty
            // list skips the check entirely.
            if (supported.isNotEmpty() && supported.none { it.equals(payType, ignoreCase = true) }) {
                // 渠道配置未开通的支付方式在本地直接拒绝；配置为空时不做本地校验
                SdkLog.w("payType $payType 未在渠道配置中开通，可用=$supported")
                fail(
                    SdkException(
                        "PARTNER_PAYTYPE_NOT_SUPPORTED",
                        "支付方式 $payType 未在渠道配置中开通（可用：$supported）",
                        SdkErrorCategory.BUSINESS,
                    ),
                )
                return
            }
            // 先主动续期登录态：成功再下单，失败以 AUTH 错误结束
            var call: NetCall? = null
            try {
                // The renewal callback may arrive after fail, supersede or release. The RENEWING
                // re-check keeps a dead attempt from creating an order.
                call = startRequest(AttemptState.RENEWING) {
                    authRepository.renewProactively { ok ->
                        if (!isActive(AttemptState.RENEWING)) return@renewProactively
                        if (!ok) {
                            fail(
                                SdkException(
                                    "PARTNER_TOKEN_INVALID",
                                    "登录状态已失效，请重新登录",
                                    SdkErrorCategory.AUTH,
                                ),
                            )
                            return@renewProactively
                        }
                        // Moving to CREATING before issuing the request is what lets attachCall
                        // accept the create call under CREATING.
                        if (!transition(AttemptState.CREATING)) return@renewProactively
                        var c: NetCall? = null
                        try {
                            c = startRequest(AttemptState.CREATING) {
                                // On success the order id is stored before launchCashier runs, so
                                // a takeover after that point re-fetches the cashier for this
                                // order.
                                payRepository.createOrder(
                                    productId,
                                    amount,
                                    payType,
                                    options,
                                    SdkCallback.of(
                                        { orderTicket ->
                                            if (!isActive(AttemptState.CREATING)) return@of
                                            orderId = orderTicket.gameOrderId
                                            launchCashier(activity, orderTicket)
                                        },
                                        { error ->
                                            fail(error)
                                        },
                                    ),
                                )
                            }
                        } catch (error: Throwable) {
                            // Catches exceptions thrown synchronously while issuing createOrder;
                            // asynchronous errors arrive through onFailure.
                            fail(SdkException.fromThrowable(error))
                        }
                        // If the create callback already moved the state past CREATING, attachCall
                        // cancels the returned call instead of storing it.
                        c?.let { attachCall(it, AttemptState.CREATING) }
                    }
                }
            } catch (error: Throwable) {
                fail(SdkException.fromThrowable(error))
            }
            // Same guard for the renewal call: it is kept only while the attempt is still
            // RENEWING.
            call?.let { attachCall(it, AttemptState.RENEWING) }
        }

        fun startRelaunch(activity: Activity, gameOrderId: String) {
            // Used by both takeover and relaunch, which both create the attempt in RELAUNCHING.
            if (!isActive(AttemptState.RELAUNCHING)) return
            orderId = gameOrderId
            var call: NetCall? = null
            try {
                call = startRequest(AttemptState.RELAUNCHING) {
                    payRepository.relaunchPay(
                        gameOrderId,
                        payType,
                        SdkCallback.of(
                            { orderTicket ->
                                if (!isActive(AttemptState.RELAUNCHING)) return@of
                                orderId = orderTicket.gameOrderId.ifEmpty { gameOrderId }
                                launchCashier(activity, orderTicket)
                            },
                            { error ->
                                fail(error)
                            },
                        ),
                    )
                }
            } catch (error: Throwable) {
                fail(SdkException.fromThrowable(error))
            }
            // Stored only if no callback has already moved the state out of RELAUNCHING.
            call?.let { attachCall(it, AttemptState.RELAUNCHING) }
        }

        /**
         * The LAUNCHING transition gates the whole launch; a refused transition, such as on an
         * already failed attempt, ends silently.
         */
        fun launchCashier(activity: Activity, orderTicket: OrderTicket) {
            if (!transition(AttemptState.LAUNCHING)) return
            val params = try {
                // A parser exception becomes a PAY error that keeps the original as its cause.
                CashierParser.parse(orderTicket.payParamRaw, payType)
            } catch (error: Throwable) {
                fail(
                    SdkException(
                        "SDK_PAY_LAUNCH_ERROR",
                        "收银台参数解析失败：${error.message ?: error.javaClass.simpleName}",
                        SdkErrorCategory.PAY,
                        cause = error,
                    ),
                )
                return
            }
            // With all three fields empty, no launcher has anything to open. The raw payParam is
            // logged, cut to its first 200 characters.
            if (params.prepayId.isEmpty() && params.alipayOrderInfo.isEmpty() && params.h5Url.isEmpty()) {
                SdkLog.e("无法解析 payParam：${orderTicket.payParamRaw.take(200)}")
                fail(
                    SdkException(
                        "SDK_PAY_LAUNCH_ERROR",
                        "收银台参数解析失败，请联系渠道排查 payParam 结构",
                        SdkErrorCategory.PAY,
                    ),
                )
                return
            }
            // List order decides the launcher: the first one that supports payType wins.
            val launcher = launchers().firstOrNull { it.supports(payType) }
            if (launcher == null) {
                fail(SdkException("SDK_PAY_LAUNCH_ERROR", "没有可用的支付拉起器（payType=$payType），如需自定义请调用 registerPayLauncher()", SdkErrorCategory.PAY))
                return
            }
            // 已终态则不挂新 poller，直接停掉
            val poller = PayPoller(config, payRepository, runDelayed)
            if (!attachPoller(poller)) {
                poller.stop()
                return
            }
            val listener = object : LaunchListener {
                override fun onLaunched(platform: String) {
                    // Set before the transition, so onFinished still sees true even if this
                    // onLaunched is refused.
                    launched = true
                    // Only an onLaunched that arrives while the state is LAUNCHING starts polling;
                    // repeats are ignored.
                    if (!transition(AttemptState.POLLING)) return
                    SdkLog.i("cashier launched: platform=$platform order=$orderId")
                    // Polls whatever order id is current at launch: the ticket's id, or the
                    // inherited one when a relaunch ticket had none.
                    poller.start(
                        gameOrderId = orderId,
                        onPaid = { succeed(it) },
                        onError = { fail(it) })
                    // 拉起过程中曾离开前台、此时已回到前台：补一次回前台确认
                    if (sawBackground.get() && foreground.visible) handleResume()
                }

                // isActive() without an expected state lets this run in both LAUNCHING and
                // POLLING.
                override fun onFinished(success: Boolean, code: String, message: String) {
                    // 仅在尚未终态时处理收银台的收尾结果
                    if (!isActive()) return
                    SdkLog.d("launcher finished success=$success code=$code msg=$message")
                    // launchSettlement combines "opened", "user cancel code" and the success flag.
                    // Outcomes other than the three handled ones leave the result to the poller.
                    when (launchSettlement(launched, isUserCancel(code), success)) {
                        LaunchSettlement.CANCELLED -> {
                            // 用户在收银台取消
                            fail(SdkException("SDK_PAY_CANCELLED", message.ifEmpty { "用户取消支付" }, SdkErrorCategory.PAY), cancelled = true)
                        }

                        LaunchSettlement.NEVER_OPENED -> {
                            // 收银台未能打开：明确拉起失败
                            fail(SdkException("SDK_PAY_LAUNCH_ERROR", message.ifEmpty { "未能打开收银台，请检查网络或更换支付方式" }, SdkErrorCategory.PAY))
                        }

                        LaunchSettlement.PROBE_NOW -> {
                            // 已拉起但结果未定：立即查一次单
                            poller.probeNow()
                        }

                        else -> Unit
                    }
                }
            }
            // 回前台主动确认：观察者须在 launcher.launch 之前注册。拉起中离开前台只记标记；
            // 轮询期间回到前台则查单并启动确认窗口。前后台不可感知时只靠轮询。
            if (!foreground.attach()) {
                // No watcher is registered, so handleResume is reached only from onLaunched's
                // foreground check, and only if sawBackground was set.
                SdkLog.d("前后台不可感知，这一发的结果确认只靠轮询超时（order=$orderId）")
            } else {
                // The watcher reads the volatile state on every change. In LAUNCHING it only
                // records that the app left the foreground; in POLLING it lets resumeAction choose
                // between marking and probing.
                val onForegroundChanged: () -> Unit = {
                    when (state) {
                        AttemptState.LAUNCHING -> if (!foreground.visible) sawBackground.set(true)
                        AttemptState.POLLING -> when (resumeAction(true, false, sawBackground.get(), resumeHandled.get(), foreground.visible)) {
                            ResumeAction.MARK_BACKGROUND -> sawBackground.set(true)
                            ResumeAction.PROBE_AND_ARM -> handleResume()
                            else -> Unit
                        }
                        else -> Unit
                    }
                }
                // 已终态则不再注册；注册后若恰好进入终态，立即撤销
                val registered = synchronized(lock) {
                    if (state.isTerminal) {
                        false
                    } else {
                        // Stored under lock, so cleanup either finds and removes it or the
                        // terminal check here refuses it.
                        foregroundWatcher = onForegroundChanged
                        true
                    }
                }
                if (registered) {
                    foreground.addOnChanged(onForegroundChanged)
                    // Covers cleanup running between storing and adding the watcher. cleanup's
                    // remove would then precede this add, so the watcher is removed again here.
                    if (state.isTerminal) foreground.removeOnChanged(onForegroundChanged)
                }
            }
            // 拉起收银台；结果经 listener 与轮询回传
            if (!isActive(AttemptState.LAUNCHING)) return
            try {
                launcher.launch(activity, params, listener)
            } catch (error: Throwable) {
                SdkLog.e("launcher threw: ${error.javaClass.simpleName}", error)
                // Synchronous launcher exceptions end the attempt as PAY errors; the poller and
                // watcher are torn down by cleanup.
                fail(SdkException("SDK_PAY_LAUNCH_ERROR", "拉起支付失败：${error.message ?: error.javaClass.simpleName}", SdkErrorCategory.PAY, cause = error))
            }
        }

        /** 用户回到前台：立即查一次单，确认窗口（RESUME_CONFIRM_WINDOW_MS）结束仍无结果则以「订单未确认」结束。只触发一次。 */
        fun handleResume() {
            // compareAndSet lets only the first caller, from either onLaunched or the watcher,
            // open the window.
            if (!resumeHandled.compareAndSet(false, true)) return
            // poller is null once cleanup has run, so the probe is then skipped.
            poller?.probeNow()
            attachResumeTask(
                runDelayed(RESUME_CONFIRM_WINDOW_MS) {
                    SdkLog.w("order $orderId still unconfirmed ${RESUME_CONFIRM_WINDOW_MS / 1000}s after the player came back")
                    // Only the last 8 characters of the order id appear in the message.
                    fail(SdkException("SDK_PAY_UNCONFIRMED", "订单（${orderId.takeLast(8)}）仍未确认，可能已在支付端取消；款项若已扣会由服务端发货回调落实发货，客户端无需对账", SdkErrorCategory.PAY))
                },
            )
        }

        /**
         * Fields the order info leaves empty or non-positive fall back to the request's values.
         * For example, info.amount 0 with a request amount of 600 reports 600.
         */
        fun succeed(info: OrderInfo) {
            if (!transition(AttemptState.SUCCEEDED)) return
            val result = PayResult(
                gameOrderId = info.gameOrderId.ifEmpty { orderId },
                productId = info.productId.ifEmpty { productId },
                amount = if (info.amount > 0) info.amount else amount,
                payType = payType,
                status = info.status,
                payTime = info.payTime,
            )
            cleanup()
            dispatchCallback { callback.onSuccess(result) }
        }

        /**
         * Returns true only when this call made the terminal transition, so exactly one failure
         * callback is posted per accepted transition.
         */
        fun fail(error: SdkException, cancelled: Boolean = false): Boolean {
            if (!transition(if (cancelled) AttemptState.CANCELLED else AttemptState.FAILED)) return false
            cleanup()
            dispatchCallback { callback.onFailure(error) }
            return true
        }

        /** 被同支付方式的新调用取代：通知旧回调 SUPERSEDED、停轮询并清理；订单不动。 */
        fun supersede(): Boolean {
            // pay() relies on the returned boolean: false means the attempt was already terminal
            // and its own callback has already gone out.
            if (!transition(AttemptState.SUPERSEDED)) return false
            cleanup()
            dispatchCallback {
                callback.onFailure(
                    SdkException(
                        "SDK_PAY_SUPERSEDED",
                        "已重新发起支付，上一次的等待已停止；订单不变，结果仍以服务端查单为准",
                        SdkErrorCategory.PAY,
                    ),
                )
            }
            return true
        }

        /**
         * Takes and clears every handle under lock, then cancels, stops and unregisters outside
         * it. A handle attached later is refused by its terminal-state check.
         */
        private fun cleanup() {
            val callSnapshot: NetCall?
            val pollerSnapshot: PayPoller?
            val resumeTaskSnapshot: ScheduledFuture<*>?
            val foregroundWatcherSnapshot: (() -> Unit)?
            synchronized(lock) {
                callSnapshot = networkCall
                pollerSnapshot = poller
                resumeTaskSnapshot = resumeTask
                foregroundWatcherSnapshot = foregroundWatcher
                networkCall = null
                poller = null
                resumeTask = null
                foregroundWatcher = null
            }
            callSnapshot?.cancel()
            pollerSnapshot?.stop()
            resumeTaskSnapshot?.cancel(false)
            foregroundWatcherSnapshot?.let { foreground.removeOnChanged(it) }
            // The two-argument remove leaves the entry alone when a successor already owns the
            // key; relaunch attempts have no key to remove.
            key?.let { inFlight.remove(it, this) }
            attempts.remove(this)
        }
    }

    // 各支付渠道的用户取消码
    private fun isUserCancel(code: String): Boolean =
        code == "wx:-2" || code == "ali:6001" || code == "USER_CANCEL" || code.endsWith("CANCEL")

}
