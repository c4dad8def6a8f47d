/*
 * Checks PayFlow's pure decision rules: which attempt-state moves are allowed, how a launch
 * settles, when a repeat pay is refused or takes over, and what a return to the foreground
 * triggers. It then drives PayFlow itself with fakes. The fakes answer order creation and relaunch
 * synchronously and never answer order queries, and callbacks run inline, so each pay call has
 * either reported its outcome or is still pending when it returns. No poll ever settles an attempt
 * here, so only local refusals, launch outcomes and takeover are exercised.
 */
package com.ralsanex.paysdk.internal.api

import android.app.Activity
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ForegroundState
import com.ralsanex.paysdk.internal.api.AttemptState.*
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.OrderTicket
import com.ralsanex.paysdk.model.PayResult
import com.ralsanex.paysdk.pay.CashierParams
import com.ralsanex.paysdk.pay.LaunchListener
import com.ralsanex.paysdk.pay.PayLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PayFlowRulesTest {

    @Test
    fun stateTransitions() {
        // Success is reachable from POLLING but not straight from LAUNCHING. CREATING follows
        // RENEWING but not RELAUNCHING, which moves on to LAUNCHING instead.
        assertTrue(attemptStateAllows(POLLING, SUCCEEDED))
        assertFalse(attemptStateAllows(LAUNCHING, SUCCEEDED))
        assertTrue(attemptStateAllows(RENEWING, CREATING))
        assertFalse(attemptStateAllows(RELAUNCHING, CREATING))
        assertTrue(attemptStateAllows(RELAUNCHING, LAUNCHING))
        assertFalse(attemptStateAllows(POLLING, LAUNCHING))
        // Each end state refuses both FAILED and POLLING, so a late failure or poll cannot reopen
        // a settled attempt.
        for (end in listOf(SUCCEEDED, FAILED, CANCELLED, SUPERSEDED)) {
            assertFalse(attemptStateAllows(end, FAILED))
            assertFalse(attemptStateAllows(end, POLLING))
        }
        assertTrue(attemptStateAllows(CREATING, SUPERSEDED))
        // No state leads into RENEWING or RELAUNCHING, so those two are entry states only.
        assertFalse(AttemptState.values().any { attemptStateAllows(it, RENEWING) || attemptStateAllows(it, RELAUNCHING) })
    }

    @Test
    fun settlementTakeoverAndResume() {
        // A user cancel wins even when success is reported. A launch that never opened settles at
        // once. After opening, success asks for an immediate probe and anything else keeps
        // polling.
        assertEquals(LaunchSettlement.CANCELLED, launchSettlement(launched = true, userCancelled = true, success = true))
        assertEquals(LaunchSettlement.NEVER_OPENED, launchSettlement(false, false, true))
        assertEquals(LaunchSettlement.PROBE_NOW, launchSettlement(true, false, true))
        assertEquals(LaunchSettlement.KEEP_POLLING, launchSettlement(true, false, false))
        // An attempt with no game order id yet (the empty string) can only be refused as a
        // duplicate. Once it holds one, such as GO1, the new call supersedes it and relaunches.
        assertEquals(Takeover.REJECT_DUPLICATE, decideTakeover(""))
        assertEquals(Takeover.SUPERSEDE_AND_RELAUNCH, decideTakeover("GO1"))
        // With the first flag false, or settled true, nothing happens. Invisible and not yet seen
        // in the background marks the background. A visible return after a background probes and
        // arms, unless it was already handled.
        assertEquals(ResumeAction.NONE, resumeAction(true, settled = true, sawBackground = true, handled = false, visible = false))
        assertEquals(ResumeAction.NONE, resumeAction(false, false, true, false, false))
        assertEquals(ResumeAction.MARK_BACKGROUND, resumeAction(true, false, false, false, false))
        assertEquals(ResumeAction.NONE, resumeAction(true, false, false, false, true))
        assertEquals(ResumeAction.NONE, resumeAction(true, false, true, true, true))
        assertEquals(ResumeAction.PROBE_AND_ARM, resumeAction(true, false, true, false, true))
    }

    // ---- PayFlow's error paths, with the order source, session and launcher faked ----

    private class Orders : PayOrderSource {
        /**
         * The default ticket carries order GO1 with an Alipay-style cashier in payParamRaw; tests
         * swap it to feed bad cashier text.
         */
        var ticket = OrderTicket("GO1", "PO1", "{\"orderInfo\":\"app_id=1&sign=x\"}", "")
        val created = mutableListOf<String>()
        val relaunched = mutableListOf<String>()
        /**
         * Answers at once and records the product id, so a test can tell a fresh order from a
         * relaunch.
         */
        override fun createOrder(productId: String, amount: Int, payType: String, rawOptions: OrderOptions, callback: SdkCallback<OrderTicket>): NetCall {
            created += productId; callback.onSuccess(ticket); return NetCall()
        }
        /**
         * Records gameOrderId/payType and echoes the ticket under the order id it was asked about.
         */
        override fun relaunchPay(gameOrderId: String, payType: String, callback: SdkCallback<OrderTicket>): NetCall {
            relaunched += "$gameOrderId/$payType"; callback.onSuccess(ticket.copy(gameOrderId = gameOrderId)); return NetCall()
        }
        /**
         * Never calls back, so an attempt that reaches polling stays pending.
         */
        override fun queryOrder(gameOrderId: String, callback: SdkCallback<OrderInfo>): NetCall = NetCall()
    }

    private class Launcher(val finish: ((LaunchListener) -> Unit)?) : PayLauncher {
        var launches = 0
        /**
         * Claims only pay types starting with AliPay. A null finish leaves each launch unanswered;
         * otherwise finish drives the listener before launch returns.
         */
        override fun supports(payType: String) = payType.startsWith("AliPay")
        override fun launch(activity: Activity, cashier: CashierParams, listener: LaunchListener) {
            launches++; finish?.invoke(listener)
        }
    }

    /**
     * Keeps the latest outcome; both fields null means the attempt is still open.
     */
    private class Result : SdkCallback<PayResult>() {
        var error: SdkException? = null
        var result: PayResult? = null
        override fun onSuccess(result: PayResult) { this.result = result }
        override fun onFailure(error: SdkException) { this.error = error }
    }

    /**
     * Reports visible with no tracker and drops listeners, so no foreground change reaches the
     * flow.
     */
    private val noForeground = object : ForegroundState {
        override fun attach() = false
        override fun addOnChanged(listener: () -> Unit) = Unit
        override fun removeOnChanged(listener: () -> Unit) = Unit
        override val visible = true
    }
    // Timers handed to the flow never fire: polling stays out of these rules.
    private val never = Executors.newSingleThreadScheduledExecutor()
    /**
     * Built but never created; the fake launcher never touches it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val orders = Orders()

    /**
     * The renew step answers at once with renewed, and dispatchCallback runs each callback inline,
     * so outcomes are visible as soon as pay returns.
     */
    private fun flow(launcher: Launcher, renewed: Boolean = true, types: List<String> = listOf("AliPay_APP")) = PayFlow(
        SdkConfig.builder("http://127.0.0.1:1").gameId("1").allowHttp(true).build(), orders,
        { done -> done(renewed); NetCall() }, { listOf(launcher) }, { types }, noForeground,
        runDelayed = { _, _ -> never.schedule({}, 1, TimeUnit.DAYS) },
        dispatchCallback = { it() },
    )

    /**
     * Pays for product gem, amount 600, with the given pay type, and returns the capture.
     */
    private fun pay(f: PayFlow, payType: String = "AliPay_APP") =
        Result().also { f.pay(activity, "gem", 600, payType, OrderOptions("s", "r", "n"), it) }

    @Test
    fun localRefusals() {
        // WechatPay_APP is missing from the offered types. A failed renew refuses before any
        // order, as the empty created list shows.
        assertEquals("PARTNER_PAYTYPE_NOT_SUPPORTED", pay(flow(Launcher(null)), "WechatPay_APP").error?.code)
        assertEquals("PARTNER_TOKEN_INVALID", pay(flow(Launcher(null), renewed = false)).error?.code)
        assertTrue(orders.created.isEmpty())
        // Unusable cashier text, and no launcher for the type (empty type list skips the local check).
        orders.ticket = orders.ticket.copy(payParamRaw = "garbage")
        assertEquals("SDK_PAY_LAUNCH_ERROR", pay(flow(Launcher(null))).error?.code)
        orders.ticket = orders.ticket.copy(payParamRaw = "{\"prepayid\":\"wx1\"}")
        assertEquals("SDK_PAY_LAUNCH_ERROR", pay(flow(Launcher(null), types = emptyList()), "WechatPay_APP").error?.code)
    }

    @Test
    fun launchOutcomes() {
        // Opening and then finishing with ali:6001 settles as cancelled. Finishing without
        // onLaunched, or throwing from launch, both end as launch errors.
        assertEquals("SDK_PAY_CANCELLED", pay(flow(Launcher { it.onLaunched("AliPay"); it.onFinished(false, "ali:6001", "") })).error?.code)
        assertEquals("SDK_PAY_LAUNCH_ERROR", pay(flow(Launcher { it.onFinished(false, "NO_ORDERINFO", "x") })).error?.code)
        assertEquals("SDK_PAY_LAUNCH_ERROR", pay(flow(Launcher { throw IllegalStateException("boom") })).error?.code)
        // Opened but unknown: the attempt keeps waiting for the poller.
        val waiting = pay(flow(Launcher { it.onLaunched("AliPay"); it.onFinished(false, "ali:4000", "") }))
        // Neither callback has fired, because queryOrder never answers and this flow's timers
        // never run.
        assertEquals(null, waiting.error)
        assertEquals(null, waiting.result)
    }

    @Test
    fun duplicatesAndTakeover() {
        // Still renewing (no order id yet): a second identical pay is refused.
        var pending: ((Boolean) -> Unit)? = null
        // The renew step is held in pending instead of being answered, so the first pay stops
        // before it has an order id. The type list is empty and no runDelayed is passed.
        val slow = PayFlow(SdkConfig.builder("http://127.0.0.1:1").gameId("1").allowHttp(true).build(), orders,
            { done -> pending = done; NetCall() }, { listOf(Launcher(null)) }, { emptyList() }, noForeground,
            dispatchCallback = { it() })
        val first = pay(slow)
        assertEquals("SDK_INVALID_ARGUMENT", pay(slow).error?.code)
        assertEquals(null, first.error)
        // Finishing renew lets the first attempt create GO1 and reach a launcher that never
        // answers.
        pending!!(true)
        // Now the first holds order GO1: the next identical pay supersedes it and re-fetches the cashier.
        val second = pay(slow)
        assertEquals("SDK_PAY_SUPERSEDED", first.error?.code)
        // The takeover reuses GO1 through relaunchPay, so createOrder ran only once.
        assertEquals(listOf("GO1/AliPay_APP"), orders.relaunched)
        assertEquals(listOf("gem"), orders.created)
        // Releasing ends the still-open second attempt with the cancelled code, and a pay after
        // release is refused with that same code.
        slow.release()
        val cancelled = SdkException.cancelled().code
        assertEquals(cancelled, second.error?.code)
        assertEquals(cancelled, pay(slow).error?.code)
    }
}
