package com.ralsanex.paysdk

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.SdkTestSupport.awaitMain
import com.ralsanex.paysdk.auth.LoginActivity
import com.ralsanex.paysdk.internal.ForegroundTracker
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.TokenCheckResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The login screen, login without UI, and the session. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SessionJobsTest {
    @get:Rule val sdk = SdkTestSupport.SdkRule()
    private val server get() = sdk.server

    @Test
    fun loginScreenAsksForAgreementThenSignsInBySmsCode() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val login = Capture<LoginResult>()
        RankPaySdk.login(game, login)
        val screen = SdkTestSupport.startedActivity() as LoginActivity
        screen.findViewById<EditText>(R.id.rankpay_input_phone).setText("13800000002")
        val codeButton = screen.findViewById<TextView>(R.id.rankpay_btn_code)
        codeButton.performClick()
        // Not yet agreed: the confirm dialog comes first; agreeing ticks the box.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rankpay_agreement_confirm_agree)!!.performClick()
        assertTrue(screen.findViewById<CheckBox>(R.id.rankpay_check_agreement).isChecked)
        codeButton.performClick()
        awaitMain { codeButton.text.toString() != screen.getString(R.string.rankpay_send_code) }
        screen.findViewById<EditText>(R.id.rankpay_input_code).setText(server.lastSmsCode("13800000002"))
        screen.findViewById<TextView>(R.id.rankpay_btn_login).performClick()
        assertEquals("SMS", login.await().loginType)
        assertTrue(screen.isFinishing)
        assertTrue(RankPaySdk.isLoggedIn())
        // Logged in already: login answers from the session without a screen.
        val again = Capture<LoginResult>()
        RankPaySdk.login(game, again)
        assertEquals(login.result!!.partnerOpenId, again.await().partnerOpenId)
    }

    @Test
    fun loginWithoutUiByPasswordAndBySms() {
        val wrong = Capture<LoginResult>()
        SdkTestSupport.login()
        RankPaySdk.loginByPassword("13800000001", "wrong-pass", "s1", wrong)
        assertEquals("PARTNER_PASSWORD_ERROR", wrong.awaitError().code)
        val sms = Capture<String>()
        RankPaySdk.sendSmsCode("13800000003", sms)
        val smsToken = sms.await()
        val bySms = Capture<LoginResult>()
        RankPaySdk.loginBySms("13800000003", server.lastSmsCode("13800000003"), smsToken, "s1", bySms)
        assertEquals(bySms.await().token, RankPaySdk.token())
    }

    @Test
    fun sessionChecksAdoptsLogsOutAndExpires() {
        val events = mutableListOf<String>()
        RankPaySdk.setSessionListener(object : SessionListener {
            override fun onSessionExpired(error: SdkException) { events += "expired:" + error.code }
            override fun onLogout() { events += "logout" }
        })
        val first = SdkTestSupport.login()
        assertEquals(first.partnerOpenId, RankPaySdk.partnerOpenId())
        val check = Capture<TokenCheckResult>()
        RankPaySdk.checkToken(check)
        assertTrue(check.await().valid)
        // A host that holds a session hands it over; blanks around the id are dropped.
        val adopted = Capture<LoginResult>()
        RankPaySdk.adoptSession(" ${first.partnerOpenId} ", first.token, callback = adopted)
        assertEquals(first.partnerOpenId, adopted.await().partnerOpenId)
        val logout = Capture<Unit>()
        RankPaySdk.logout(logout)
        logout.await()
        assertFalse(RankPaySdk.isLoggedIn())
        // The server dropped that token: adopting it again fails, and the listener hears of it.
        val stale = Capture<LoginResult>()
        RankPaySdk.adoptSession(first.partnerOpenId, first.token, callback = stale)
        assertEquals("PARTNER_TOKEN_INVALID", stale.awaitError().code)
        // A token past its expiry: the check answers invalid and the listener hears of it. The
        // game is in the background, so no heartbeat meets the token first.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        server.setTokenTtlMillis(1)
        SdkTestSupport.login()
        Thread.sleep(5)
        val expired = Capture<TokenCheckResult>()
        RankPaySdk.checkToken(expired)
        assertFalse(expired.await().valid)
        assertFalse(RankPaySdk.isLoggedIn())
        assertEquals(listOf("logout", "expired:PARTNER_TOKEN_INVALID"), events.distinct())
    }

    @Test
    fun foregroundStaysVisibleWhenAnActivityStartedBeforeAttachStops() {
        // The game was started before the tracker attached; it opens another screen and stops.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val tracker = ForegroundTracker(RuntimeEnvironment.getApplication())
        assertTrue(tracker.attach())
        Robolectric.buildActivity(Activity::class.java).setup()
        game.pause().stop()
        assertTrue(tracker.visible)
        tracker.detach()
    }
}
