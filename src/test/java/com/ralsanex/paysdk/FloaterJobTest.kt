/*
 * Walks the floating ball through one session on a plain Activity: it is enabled, shows only after
 * a login, and each panel button opens its dialog or screen. Both logout and account cancellation
 * remove the ball. The ball and dialogs change through the main looper, so each visible change is
 * awaited with awaitMain rather than checked at once. Dialogs are reached through ShadowDialog's
 * latest dialog, which means each tap must come after the previous dialog has been handled.
 */
package com.ralsanex.paysdk

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.ralsanex.paysdk.SdkTestSupport.awaitMain
import com.ralsanex.paysdk.auth.RealnameActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The floating ball over the game and its panel. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FloaterJobTest {
    @get:Rule val sdk = SdkTestSupport.SdkRule()

    @Test
    fun ballShowsForASignedInPlayerAndItsPanelReachesTheCore() {
        RankPaySdk.setFloatingBall(true)
        assertTrue(RankPaySdk.isFloatingBallEnabled())
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val game = controller.get()
        // Enabling the ball does not show it while no one is signed in.
        assertTrue(game.findViewById<View>(R.id.rankpay_floater_ball) == null)
        SdkTestSupport.login()
        awaitMain { game.findViewById<View>(R.id.rankpay_floater_ball) != null }
        // The non-null assertion makes a missing button fail the test at the tap.
        fun tap(id: Int) = game.findViewById<View>(id)!!.performClick()
        tap(R.id.rankpay_floater_bills)
        val bills = ShadowDialog.getLatestDialog()
        // The bills dialog loads on the main looper. A fresh account has no bills, so the empty
        // view becomes visible.
        awaitMain { bills.findViewById<View>(R.id.rankpay_bills_empty)!!.visibility == View.VISIBLE }
        // The bills dialog is closed so that the customer-service dialog becomes the latest one.
        bills.findViewById<View>(R.id.rankpay_bills_close)!!.performClick()
        tap(R.id.rankpay_floater_customer)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.rankpay_customer_status) != null)
        // Switching account signs out through its confirm dialog; the ball comes back at the next login.
        tap(R.id.rankpay_floater_logout)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rankpay_logout_ok)!!.performClick()
        awaitMain { !RankPaySdk.isLoggedIn() && game.findViewById<View>(R.id.rankpay_floater_ball) == null }
        SdkTestSupport.login()
        awaitMain { game.findViewById<View>(R.id.rankpay_floater_ball) != null }
        tap(R.id.rankpay_floater_realname)
        assertTrue(SdkTestSupport.startedActivity() is RealnameActivity)
        // Puts the game activity through pause and resume again after the real-name screen was
        // started over it.
        controller.pause().resume()
        // Cancelling the account through its confirm dialog signs out and takes the ball away.
        tap(R.id.rankpay_floater_cancel)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rankpay_cancel_ok)!!.performClick()
        // Sign-out is awaited first; removing the ball is checked as a separate step after that.
        awaitMain { !RankPaySdk.isLoggedIn() }
        awaitMain { game.findViewById<View>(R.id.rankpay_floater_ball) == null }
        assertFalse(RankPaySdk.isLoggedIn())
    }
}
