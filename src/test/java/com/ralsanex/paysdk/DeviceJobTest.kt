package com.ralsanex.paysdk

import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.model.ActivationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 13: device ids, the logger, the server time offset and the channel's package id. */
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
}
