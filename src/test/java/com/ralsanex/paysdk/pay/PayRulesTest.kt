/*
 * Checks the pure helpers of the pay package. PayTypeChooser orders, dedupes and filters pay
 * types, and CashierParser recognises WeChat, Alipay and H5 cashier text. H5LaunchPlan picks a
 * transit page, an in-app WebView or the browser, and normalises, matches and redacts URLs.
 */
package com.ralsanex.paysdk.pay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PayRulesTest {

    @Test
    fun chooserOrdersDedupesAndFilters() {
        val all = { _: String -> true }
        // Known types come first, AliPay_APP before WechatPay_H5, with the unknown x after them.
        // The blank entry is dropped and both spellings of AliPay_APP yield one entry.
        assertEquals(listOf("AliPay_APP", "WechatPay_H5", "x"),
            PayTypeChooser.resolve(listOf("WechatPay_H5", "x", " ", "alipay_app", "AliPay_APP"), all))
        // An empty list falls back to AliPay_APP and WechatPay_H5, which the predicate then
        // filters.
        assertEquals(listOf("AliPay_APP", "WechatPay_H5"), PayTypeChooser.resolve(emptyList(), all))
        assertEquals(listOf("WechatPay_H5"), PayTypeChooser.resolve(emptyList()) { it.endsWith("_H5") })
        assertTrue(PayTypeChooser.resolve(listOf("WechatPay_APP")) { false }.isEmpty())
    }

    @Test
    fun cashierParserReadsEachShape() {
        // The quoted, escaped JSON string is unwrapped and prepay_id and appid are read from data;
        // packageValue falls back to Sign=WXPay.
        val wx = CashierParser.parse("\"{\\\"data\\\":{\\\"prepay_id\\\":\\\"wx9\\\",\\\"appid\\\":\\\"wxA\\\"}}\"", "WechatPay_APP")
        assertEquals("wx9", wx.prepayId)
        assertEquals("wxA", wx.appId)
        assertEquals("Sign=WXPay", wx.packageValue)
        assertTrue(wx.isWechat && !wx.isH5)
        // Alipay order info is the whole query string, kept unchanged.
        val ali = CashierParser.parse("app_id=1&biz_content=x&sign=y", "AliPay_APP")
        assertEquals("app_id=1&biz_content=x&sign=y", ali.alipayOrderInfo)
        assertTrue(ali.isAlipay)
        // An app_id= inside payUrl does not make it Alipay, and a bare URL with no pay type
        // becomes the H5 URL.
        val h5 = CashierParser.parse("{\"payUrl\":\"https://p/c?x=app_id=1\"}", "WechatPay_H5")
        assertEquals("https://p/c?x=app_id=1", h5.h5Url)
        assertTrue(h5.isH5)
        assertEquals("https://p?app_id=1", CashierParser.parse("https://p?app_id=1", "").h5Url)
        // Unusable text keeps raw as given and yields no cashier field; prepayid as a mere array
        // value does not count.
        for (bad in listOf("", "   ", "not a cashier", "{\"other\":[\"prepayid\"]}")) {
            val p = CashierParser.parse(bad, "AliPay_APP")
            assertEquals(bad, p.raw)
            assertTrue(p.prepayId.isEmpty() && p.alipayOrderInfo.isEmpty() && p.h5Url.isEmpty())
        }
    }

    @Test
    fun h5PlanPriorityAndHelpers() {
        val url = "https://pay.example/c?a=1"
        // With a transit base, the pay URL is percent-encoded into its url parameter.
        assertEquals(H5Plan.Transit("https://t.example/r?url=https%3A%2F%2Fpay.example%2Fc%3Fa%3D1"),
            H5LaunchPlan.of(url, "ref.example", "https://t.example/r", allowHttp = false))
        assertEquals(H5Plan.InAppWebView(url, "https://ref.example/"), H5LaunchPlan.of(url, "ref.example/x?y", "ftp://t", false))
        assertEquals(H5Plan.Browser, H5LaunchPlan.of(url, "", "", false))
        assertEquals(H5Plan.Browser, H5LaunchPlan.of(url, "http://ref.example", "", allowHttp = false))
        assertEquals(H5Plan.InAppWebView(url, "http://ref.example/"), H5LaunchPlan.of(url, "HTTP://ref.example", "", true))
        // {url} is replaced by the encoded value and other braces are left alone. Without it, url=
        // is appended after &.
        assertEquals("https://t/{x}?u=a%26b", H5LaunchPlan.transitTarget("https://t/{x}?u={url}", "a&b").replace("{x}", "{x}"))
        assertEquals("https://t/?k=1&url=a", H5LaunchPlan.transitTarget("https://t/?k=1", "a"))
        // A non-web scheme or user info empties the referer. A bare host:port gains https and a
        // trailing slash, and loses its spaces and fragment.
        assertEquals("", H5LaunchPlan.normalizeReferer("weixin://x"))
        assertEquals("", H5LaunchPlan.normalizeReferer("https://user@host/"))
        assertEquals("https://a.com:8080/", H5LaunchPlan.normalizeReferer(" a.com:8080#f "))
        assertTrue(H5LaunchPlan.isRefererReady("https://a.com/"))
        assertFalse(H5LaunchPlan.isRefererReady("https://a.com/p"))
        // Matching ignores case in scheme and host and ignores a trailing slash. A null first
        // argument counts as a match.
        assertTrue(H5LaunchPlan.isMainFrameFailure("https://a/p/", "HTTPS://A/p"))
        assertTrue(H5LaunchPlan.isMainFrameFailure(null, "https://a/p"))
        assertFalse(H5LaunchPlan.isMainFrameFailure("https://a/p", "https://a/img.png"))
        assertTrue(H5LaunchPlan.isPaySchemeHop("WEIXIN://wap/pay?prepay=1"))
        assertFalse(H5LaunchPlan.isPaySchemeHop("weixin://wap/payx"))
        assertEquals("https://a/p(len=24)", H5LaunchPlan.redactTarget("https://a/p?token=secret"))
        assertEquals("https://a(len=15)", H5LaunchPlan.redactTarget("https://a#token"))
        assertEquals("alipays:(len=11)", H5LaunchPlan.redactTarget("alipays:abc"))
        assertEquals("(len=4)", H5LaunchPlan.redactTarget(":abc"))
    }
}
