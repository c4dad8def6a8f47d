/*
 * Drives the real-name flow and account cancellation through RankPaySdk for a player who is
 * already signed in. The real-name test opens the screen twice. The first request fails, and
 * closing its page later leaves the second request alone. The test then fills in the form, submits
 * it, reads the status back and tries a second submission. The cancellation test signs the account
 * out, then signs in with the same number and gets a different open id.
 */
package com.ralsanex.paysdk

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.auth.RealnameActivity
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.RealnameResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Real-name and account cancellation. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccountJobsTest {
    /**
     * The rule starts the server, inits the SDK and signs in before each test, then releases
     * everything afterwards.
     */
    @get:Rule val sdk = SdkTestSupport.SdkRule(loggedIn = true)
    private val server get() = sdk.server

    @Test
    fun realnameScreenRejectsABadIdThenVerifies() {
        // Status is 0 before any real-name request for this account.
        assertEquals(0, RankPaySdk.realnameStatus())
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = Capture<RealnameResult>()
        RankPaySdk.requestRealname(game, first)
        // The first page is built from the intent the SDK started, so that it can be destroyed
        // after the second request.
        val firstPage = Robolectric.buildActivity(RealnameActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        // A second request cancels the first; the first page closing later leaves the second alone.
        val done = Capture<RealnameResult>()
        RankPaySdk.requestRealname(game, done)
        first.awaitError()
        firstPage.destroy()
        val screen = SdkTestSupport.startedActivity() as RealnameActivity
        screen.findViewById<EditText>(R.id.rankpay_input_name).setText("张三")
        val id = screen.findViewById<EditText>(R.id.rankpay_input_idcard)
        id.setText("110105194912310021")
        // The two id numbers differ only in their last character. The first is refused with the
        // id-card error text on the screen.
        screen.findViewById<TextView>(R.id.rankpay_realname_submit).performClick()
        assertEquals(screen.getString(R.string.rankpay_realname_err_idcard),
            screen.findViewById<TextView>(R.id.rankpay_realname_error).text.toString())
        id.setText("11010519491231002X")
        screen.findViewById<TextView>(R.id.rankpay_realname_submit).performClick()
        assertTrue(done.await().done)
        assertTrue(RankPaySdk.isRealnameVerified())
        val queried = Capture<RealnameResult>()
        RankPaySdk.queryRealnameStatus(queried)
        // The queried id comes back masked: the first six and the last four characters stay, and
        // the middle becomes asterisks.
        assertEquals("110105****002X", queried.await().idCardNo)
        // Another id for a verified account is refused by the server.
        val again = Capture<RealnameResult>()
        RankPaySdk.submitRealname("李四", "110101199003074514", again)
        assertEquals("PARTNER_REALNAME_ALREADY_DONE", again.awaitError().code)
    }

    @Test
    fun cancelledAccountIsSignedOutAndGone() {
        // The current open id is kept so it can be compared with the account made after
        // cancellation.
        val old = RankPaySdk.partnerOpenId()
        val cancel = Capture<Unit>()
        RankPaySdk.cancelAccount(cancel)
        cancel.await()
        assertFalse(RankPaySdk.isLoggedIn())
        // Signing in again with the same number makes a new account.
        val again = Capture<LoginResult>()
        // A different password still succeeds because the old account no longer exists.
        RankPaySdk.loginByPassword("13800000001", "other-pass", "s1", again)
        assertTrue(again.await().partnerOpenId != old)
    }
}
