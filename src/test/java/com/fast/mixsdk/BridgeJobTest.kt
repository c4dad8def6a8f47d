/*
 * Drives a Unity game's calls through FastMixSDK against a PartnerStubServer and reads the codes
 * sent back as UnityPlayer messages. The order is init (101), product list (1501), password login
 * (111), real-name entry, H5 pay (121), logout (161), then pay while signed out (151). Last comes
 * the permission retry after a return from the app's settings.
 */
package com.fast.mixsdk

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fast.mixsdk.impl.FastSDKImpl
import com.fast.mixsdk.model.pay.FastPayParams
import com.fast.mixsdk.widget.PermissionActivity
import com.ralsanex.partnerstub.PartnerStubServer
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.RankPaySdk
import com.ralsanex.paysdk.SdkTestSupport
import com.ralsanex.paysdk.SdkTestSupport.awaitMain
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A Unity game's calls through FastMixSDK, and the codes that come back to it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BridgeJobTest {
    /**
     * Started on port 0; the test never assumes a fixed address and passes server.baseUrl() to the
     * SDK instead.
     */
    private val server = PartnerStubServer.start(0)

    @After
    fun tearDown() {
        RankPaySdk.release()
        server.stop()
    }

    /**
     * Each message is an array whose first item is the receiving game object and whose third item
     * is JSON with code and data. The list is read under the UnityPlayer class monitor.
     */
    private fun results() = synchronized(UnityPlayer::class.java) { UnityPlayer.messages.map { JSONObject(it[2]) } }

    /**
     * Waits on the main looper until any message carries the code. It then returns the data of the
     * newest such message, so a repeated code gives the latest one.
     */
    private fun awaitCode(code: Int): String {
        awaitMain { results().any { it.getInt("code") == code } }
        return results().last { it.getInt("code") == code }.getString("data")
    }

    @Test
    fun initProductsLoginPayLogoutAndExpiryComeBackAsCodes() {
        // With WechatPay_H5 as the only pay type, pay opens the H5 cashier that is read below.
        server.setInitField("payTypes", "WechatPay_H5")
        server.setInitField("realnameEnabled", "0")
        val app = RuntimeEnvironment.getApplication()
        val fast = FastMixSDK.getInstance()
        fast.onAppAttachBaseContext(app, app)
        fast.setSDKParams("GAME_ID", server.gameId())
        fast.setSDKParams("BASE_URL", server.baseUrl())
        fast.setSDKParams("ALLOW_HTTP", "1")
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        fast.beforeInit(game)
        // GameRoot names the Unity object the codes go to; the assert after the signed-out pay
        // checks that the first message went there.
        fast.unityInitFast("GameRoot")
        awaitCode(101)
        fast.dealProductList("""[{"productId":"gem_60"}]""")
        // The product list comes back unchanged as the data of code 1501.
        assertEquals("""[{"productId":"gem_60"}]""", awaitCode(1501))
        // Login goes through the login screen, by password.
        fast.login()
        // The login screen opens on another tab. Clicking the password tab is needed before the
        // phone and password fields are filled.
        val screen = SdkTestSupport.startedActivity()
        screen.findViewById<TextView>(R.id.rankpay_tab_pwd)!!.performClick()
        screen.findViewById<EditText>(R.id.rankpay_input_phone)!!.setText("13800000009")
        screen.findViewById<EditText>(R.id.rankpay_input_password)!!.setText("abc12345")
        screen.findViewById<CheckBox>(R.id.rankpay_check_agreement)!!.isChecked = true
        screen.findViewById<TextView>(R.id.rankpay_btn_login)!!.performClick()
        // Code 111 carries JSON whose token must equal the one RankPaySdk now holds.
        val login = JSONObject(awaitCode(111))
        assertEquals(RankPaySdk.token(), login.getString("token"))
        // A new account is asked for its real name right after login.
        val realname = SdkTestSupport.startedActivity()
        realname.findViewById<EditText>(R.id.rankpay_input_name)!!.setText("张三")
        realname.findViewById<EditText>(R.id.rankpay_input_idcard)!!.setText("11010519491231002X")
        realname.findViewById<TextView>(R.id.rankpay_realname_submit)!!.performClick()
        awaitMain { RankPaySdk.isRealnameVerified() }
        // Pay: the only pay type is H5; once the backend pays the order, the game hears 121.
        fast.pay(FastPayParams().apply {
            productId = "gem_60"; productName = "60 钻石"; price = 600; serverId = "s1"; roleId = "r1"; orderID = "game-1"
        })
        val cashier = SdkTestSupport.startedActivity().intent
        // The cashier URL is taken from the H5_PAY_URL extra, or from the intent data when that
        // extra is absent. Its gameOrderId is the order the stub server then marks paid.
        val url = Uri.parse(cashier.getStringExtra("com.ralsanex.paysdk.H5_PAY_URL") ?: cashier.dataString)
        server.markPaid(url.getQueryParameter("gameOrderId"))
        assertEquals("Pay Success", awaitCode(121))
        fast.logout()
        awaitCode(161)
        // Paying while signed out reports the token's expiry instead.
        fast.pay(FastPayParams().apply { productId = "gem_60"; price = 600; serverId = "s1"; roleId = "r1" })
        // Code 151's data is JSON whose methodName is tokenExpiration.
        assertEquals("tokenExpiration", JSONObject(awaitCode(151)).getString("methodName"))
        assertEquals("GameRoot", UnityPlayer.messages[0][0])
        // Back from the app's settings (180): a required permission still missing opens the
        // permission screen again; once granted, init runs again with one plugin starter.
        fast.setSDKParams("permissions", Manifest.permission.CAMERA)
        // 180 is PermissionActivity's settings request code. CAMERA is required but not granted
        // here, so the permission screen must be the next Activity started.
        fast.onActivityResult(180, Activity.RESULT_CANCELED, null)
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The callback count is taken before the grant. Equal counts after the second return show
        // that init ran again without adding another callback.
        val listeners = FastSDKImpl.getInstance().sdkCallback.size
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fast.onActivityResult(180, Activity.RESULT_OK, null)
        assertEquals(listeners, FastSDKImpl.getInstance().sdkCallback.size)
    }
}
