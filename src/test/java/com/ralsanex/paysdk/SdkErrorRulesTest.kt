/*
 * Checks the rules in SdkException that turn thrown exceptions and server error codes into a
 * category, a code and a user message. It also checks the retryable and needRelogin flags callers
 * use, and how semanticCode chooses which code to report. Each test works only on SdkException's
 * static factories and needs no Android runtime.
 */
package com.ralsanex.paysdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/** How errors are sorted into categories, and what callers may do with them. */
class SdkErrorRulesTest {

    @Test
    fun thrownErrorsAreSortedByKind() {
        val timeout = SdkException.fromThrowable(SocketTimeoutException("slow"))
        assertEquals(SdkErrorCategory.TIMEOUT to SdkException.LOCAL_TIMEOUT, timeout.category to timeout.code)
        val refused = SdkException.fromThrowable(ConnectException("refused"))
        assertEquals(SdkErrorCategory.NETWORK to SdkException.LOCAL_NETWORK, refused.category to refused.code)
        // A bare IOException also counts as NETWORK. SocketTimeoutException, although it is an
        // IOException too, gets its own TIMEOUT category.
        assertEquals(SdkErrorCategory.NETWORK, SdkException.fromThrowable(IOException()).category)
        assertTrue(timeout.retryable && refused.retryable)
        // A throwable that is not an I/O error counts as a parse fault and is not retried.
        val parse = SdkException.fromThrowable(IllegalStateException("bad json"))
        assertEquals(SdkErrorCategory.PROTOCOL to SdkException.LOCAL_PARSE, parse.category to parse.code)
        assertFalse(parse.retryable)
        // A protocol fault is retried only when the server answered 5xx.
        assertTrue(SdkException("X", "m", SdkErrorCategory.PROTOCOL, 503).retryable)
        assertFalse(SdkException("X", "m", SdkErrorCategory.PROTOCOL, 404).retryable)
        // A cancelled call is never retried, and a not-inited SDK does not ask for a new login.
        assertFalse(SdkException.cancelled().retryable || SdkException.notInit().needRelogin)
    }

    @Test
    fun serverCodesMapToCategoryAndText() {
        // A missing game key needs a new login. It is not retried even with HTTP 503, unlike the
        // protocol fault above.
        val keyMissing = SdkException.fromServer(SdkException.PARTNER_GAME_KEY_MISSING, "raw", 503)
        assertEquals(SdkErrorCategory.AUTH, keyMissing.category)
        assertTrue(keyMissing.needRelogin)
        assertFalse(keyMissing.retryable)
        // A known code gets fixed text; the raw msg stays readable.
        assertEquals("登录已过期，请重新登录", SdkException.fromServer(SdkException.PARTNER_TOKEN_INVALID, "expired", 200).message)
        val replay = SdkException.fromServer(SdkException.PARTNER_REPLAY, "too old", 200)
        // The raw server text stays in serverMessage even when the category is BUSINESS.
        assertEquals(SdkErrorCategory.BUSINESS to "too old", replay.category to replay.serverMessage)
        assertFalse(replay.needRelogin)
        // Unknown codes: the server msg, else a text by prefix, else the code itself.
        assertEquals("余额不足", SdkException.fromServer("X_LOW", "余额不足", 200).message)
        // A message of only a space counts as missing, so the text is chosen from the code's
        // prefix.
        assertEquals("实名信息核验未通过，请核对姓名与身份证号", SdkException.fromServer("realNameAuthService.check", " ", 200).message)
        assertEquals("实名认证服务暂时不可用，请稍后重试", SdkException.fromServer("nppa_verification.down", "", 200).message)
        assertEquals("X_UNKNOWN", SdkException.fromServer("X_UNKNOWN", "", 200).message)
    }

    @Test
    fun semanticCodePrefersErrorCodeThenCodeShapedMsg() {
        // A non-blank third argument wins over the other two.
        assertEquals("E_1", SdkException.semanticCode("500", "PARTNER_REPLAY", "E_1"))
        // A blank third argument falls back to the message when the message looks like a code.
        assertEquals("PARTNER_REPLAY", SdkException.semanticCode("500", "PARTNER_REPLAY", " "))
        assertEquals("v1.2", SdkException.semanticCode("500", "v1.2", ""))
        // Each of these messages is rejected, so the first argument, "500", is used. "1.5" fails
        // although "v1.2" passes, and an underscore, capitals only or a space are each not enough.
        for (msg in listOf("失败", "1.5", "a_b", "PLAIN", "bad code")) assertEquals("500", SdkException.semanticCode("500", msg, ""))
    }
}
