package com.ralsanex.paysdk

import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.internal.net.TimeSync
import com.ralsanex.paysdk.internal.storage.SecureStore
import com.ralsanex.paysdk.model.ActivationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Device ids, the logger, the server time offset and the channel's package id. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceJobTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val sdk = SdkTestSupport.SdkRule(init = {})
    private val server get() = sdk.server

    private fun firstOpen(): Boolean {
        val activation = Capture<ActivationResult>()
        @Suppress("DEPRECATION")
        RankPaySdk.activate(callback = activation)
        return activation.await().isFirstOpen
    }

    @Test
    fun deviceIdsCountOnlyWhileCollectingAndChannelSetsThePackageId() {
        val logs = mutableListOf<String>()
        RankPaySdk.setLogger { _, _, message -> logs += message }
        assertTrue(firstOpen())
        // The supplied IMEI is ignored until collection is on; then it is a new device.
        RankPaySdk.supplyDeviceIds(imei = "860000000000001")
        assertEquals(false, firstOpen())
        RankPaySdk.setCollectDeviceId(true)
        assertTrue(firstOpen())
        RankPaySdk.setCollectDeviceId(false)
        assertTrue("collectDeviceId=true" in logs)
        assertTrue(Math.abs(RankPaySdk.serverTimeOffsetMillis()) < 60_000)
        // An APK whose signing block carries the channel payload.
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = SdkTestSupport.channelApk(folder.newFile("game.apk"), """{"packageId":"pk01","channelKey":"ck01"}""").path
        assertEquals("pk01", RankPaySdk.applyPackageIdFromChannel(app))
        assertEquals("pk01", RankPaySdk.packageId())
    }

    @Test
    fun replayResyncCountsTheTimeSinceTheLastDateHeader() {
        val sync = TimeSync(SecureStore(RuntimeEnvironment.getApplication()))
        val gmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        // The server runs a minute ahead; the replay is met 1.5 s after its last Date header.
        sync.onResponseDate(gmt.format(Date(System.currentTimeMillis() + 60_000)), 0)
        val offset = sync.offset
        Thread.sleep(1_500)
        assertFalse(sync.resyncAfterReplay())
        assertEquals(offset, sync.offset)
    }
}
