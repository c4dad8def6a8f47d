/*
 * Runs the SDK life cycle in one test: init and its config, activation, and a config refresh that
 * raises the server's version above the installed one. That refresh makes the next Activity show a
 * forced-update dialog. A download is then left running while the SDK is released and inited
 * again, as a process restart would. After a final release, calls fail with LOCAL_NOT_INIT. The
 * rule does not init here, so every init in this test is explicit.
 */
package com.ralsanex.paysdk

import android.app.Activity
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.model.ActivationResult
import com.ralsanex.paysdk.model.PartnerInitResult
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Init, its config, activation, the force-update dialog and release. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class InitJobTest {
    @get:Rule val sdk = SdkTestSupport.SdkRule(init = null)
    private val server get() = sdk.server

    @Test
    fun initActivateRefreshForceUpdateAndRelease() {
        val init = SdkTestSupport.initSdk(server)
        assertTrue(RankPaySdk.isInitialized())
        // The supported pay types come back in this order.
        assertEquals(listOf("WechatPay_APP", "AliPay_APP", "WechatPay_H5"), RankPaySdk.supportedPayTypes())
        // initConfig returns the same result that the init callback received.
        assertEquals(init, RankPaySdk.initConfig())
        val activation = Capture<ActivationResult>()
        @Suppress("DEPRECATION")
        RankPaySdk.activate(callback = activation)
        activation.await()
        assertTrue(RankPaySdk.customerServiceInfo().contains("400-000-0000"))
        // The app is at version 1 and the server now offers 2: the refreshed config forces the update.
        val app = RuntimeEnvironment.getApplication()
        // The installed version code is set to 1, below the 2 the server is about to offer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 1
        server.setInitField("latestVersionCode", "2")
        server.setInitField("latestVersionName", "2.0.0")
        server.setInitField("packageDownloadUrl", server.baseUrl() + "/game-2.apk")
        val refreshed = Capture<PartnerInitResult>()
        RankPaySdk.refreshInitConfig(refreshed)
        assertEquals(2L, refreshed.await().latestVersionCode)
        // The next Activity to start shows the forced-update dialog.
        Robolectric.buildActivity(Activity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.rankpay_update_version)!!.text.contains("2.0.0"))
        // The process restarts while the download runs: a new start takes it up, its partial file unverified.
        val downloads = app.getSystemService(DownloadManager::class.java)!!
        downloads.enqueue(DownloadManager.Request(Uri.parse(server.baseUrl())))  // the stand-in's ids start at 0, a device's at 1
        // Tapping update starts the download. The SDK stores its id under download_id in the
        // rankpay_update preferences, and -1 means no id was stored.
        dialog.findViewById<TextView>(R.id.rankpay_update_action)!!.performClick()
        val id = app.getSharedPreferences("rankpay_update", 0).getLong("download_id", -1)
        // The stored download is marked as still running, as a download left over from before a
        // restart would be.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING)
        // A short partial file sits where the finished APK would be written.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "rankpay_update_2.apk").apply { writeText("part") }
        // Releasing and initing again acts as a new start of the process.
        RankPaySdk.release()
        SdkTestSupport.initSdk(server)
        Robolectric.buildActivity(Activity::class.java).setup()
        val resumed = ShadowDialog.getLatestDialog()
        resumed.findViewById<TextView>(R.id.rankpay_update_action)!!.performClick()
        // The new start takes up the running download and does not verify the partial file, so the
        // status text is not the verifying text and the file is still there.
        assertFalse(resumed.findViewById<TextView>(R.id.rankpay_update_status)!!.text == app.getString(R.string.rankpay_update_verifying))
        assertTrue(apk.exists())
        RankPaySdk.release()
        assertFalse(RankPaySdk.isInitialized())
        val after = Capture<PartnerInitResult>()
        RankPaySdk.refreshInitConfig(after)
        // After release, a refresh fails at once with LOCAL_NOT_INIT.
        assertEquals(SdkException.LOCAL_NOT_INIT, after.awaitError().code)
    }
}
