package com.ralsanex.paysdk

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.SdkTestSupport.awaitMain
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.PayResult
import com.ralsanex.paysdk.model.ProductInfo
import com.ralsanex.paysdk.pay.LaunchListener
import com.ralsanex.paysdk.wx.RankPayWXEntryActivity
import com.ralsanex.paysdk.wx.WxApiHolder
import com.ralsanex.paysdk.wx.WxResultBus
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Products and pay through RankPaySdk against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PayJobTest {
    @get:Rule val sdk = SdkTestSupport.SdkRule(init = null)
    private val server get() = sdk.server
    private lateinit var activity: Activity
    private val options = OrderOptions(serverId = "s1", roleId = "r1", productName = "60 钻石")

    @Before
    fun setUp() {
        server.setInitField("realnameEnabled", "0")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkTestSupport.initSdk(server) { realnameDialog(false).h5Referer("").payPolling(1_000, 10_000) }
        SdkTestSupport.login()
    }

    @Test
    fun productsAreFetchedAndCached() {
        val products = Capture<List<ProductInfo>>()
        RankPaySdk.getProducts(products)
        assertEquals(listOf("gem_60", "gem_300", "month_card", "gem_680"), products.await().map { it.productId })
        assertEquals(listOf(600, 3000, 3000, 6800), RankPaySdk.cachedProducts().map { it.amount })
    }

    @Test
    fun payEachTypeRelaunchAndQuery() {
        // H5: the browser gets the cashier page; the order stays unpaid until the backend pays it.
        val h5 = Capture<PayResult>()
        RankPaySdk.pay(activity, "gem_60", 600, "WechatPay_H5", options, h5)
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        val orderId = Uri.parse(shadowOf(activity).nextStartedActivity.dataString).getQueryParameter("gameOrderId")!!
        // Relaunch the same order with Alipay: the stand-in client answers unpaid, so both keep polling.
        val ali = Capture<PayResult>()
        RankPaySdk.relaunchPay(activity, orderId, "AliPay_APP", ali)
        awaitMain { server.orderPayType(orderId) == "AliPay_APP" && server.markPaid(orderId) }
        assertEquals(orderId, h5.await().gameOrderId)
        assertEquals("AliPay_APP", ali.await().payType)
        val info = Capture<OrderInfo>()
        RankPaySdk.queryOrder(orderId, info)
        assertTrue(RankPaySdk.isPaidStatus(info.await().status))
        // WeChat: no WeChat client on the device, so the launch fails plainly.
        val wx = Capture<PayResult>()
        RankPaySdk.pay(activity, "gem_300", 3000, "WechatPay_APP", options, wx)
        assertEquals("SDK_PAY_LAUNCH_ERROR", wx.awaitError().code)
        // A pay type the channel has not opened is refused before any order is made.
        val off = Capture<PayResult>()
        RankPaySdk.pay(activity, "gem_300", 3000, "UnionPay_APP", options, off)
        assertEquals("PARTNER_PAYTYPE_NOT_SUPPORTED", off.awaitError().code)
    }

    @Test
    fun wxResultReachesPayWhenServerSentTheAppId() {
        // The launcher sent the pay request with the server's app id; none is configured here.
        WxApiHolder.get(activity, "wx_from_server")
        var result = ""
        WxResultBus.arm(object : LaunchListener {
            override fun onLaunched(platform: String) = Unit
            override fun onFinished(success: Boolean, code: String, message: String) { result = "$success $code" }
        })
        // WeChat answers through the SDK's message channel into the entry activity.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), MMessageActV2.Args().apply {
            targetPkgName = activity.packageName
            targetClassName = RankPayWXEntryActivity::class.java.name
            bundle = Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) }
                .apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        val entry = SdkTestSupport.startedActivity()
        awaitMain { result.isNotEmpty() }
        assertEquals("true wx:0", result)
        assertTrue(entry.isFinishing)
    }
}
