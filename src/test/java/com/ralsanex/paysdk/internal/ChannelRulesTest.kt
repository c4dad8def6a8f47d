/*
 * Checks how ChannelPackageId pulls the package id and channel key out of a channel payload, and
 * how its process-wide cache keeps answering later reads until a read is forced. It also checks
 * how ActivationGate decides, from a stored mark, whether activation must be reported again. The
 * payload may be JSON with packageId and channelKey, or bare text, which serves only as the id.
 * The cache is reset before and after each test so that reads made in one test cannot change the
 * results of another.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.SdkTestSupport
import com.ralsanex.paysdk.internal.api.ActivationGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reading the channel payload, and the activation report it keys. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChannelRulesTest {
    /**
     * Gives each test a fresh file, which channelApk turns into an APK carrying the payload.
     */
    @get:Rule val folder = TemporaryFolder()

    // The cache is process-wide: other tests' reads must not leak in or out.
    @Before @After
    fun clearCache() = ChannelPackageId.reset()

    @Test
    fun payloadShapes() {
        // Spaces around the id are trimmed and a numeric id comes back as text. A payload that is
        // not JSON is taken whole, trimmed, as the id.
        assertEquals("42", ChannelPackageId.extract("""{"packageId":" 42 ","channelKey":"ck"}"""))
        assertEquals("7", ChannelPackageId.extract("""{"packageId":7}"""))
        assertEquals("abc", ChannelPackageId.extract("  abc "))
        // Null, blank or malformed input gives null. So does a packageId that is null, blank, an
        // object or absent.
        for (none in listOf(null, " ", "{bad", """{"packageId":null}""", """{"packageId":"  "}""", """{"packageId":{}}""", """{"channelKey":"ck"}"""))
            assertNull(none, ChannelPackageId.extract(none))
        assertEquals("ck", ChannelPackageId.extractChannelKey("""{"packageId":"42","channelKey":"ck"}"""))
        // Bare text gives an id but never a channel key.
        for (none in listOf(null, "ck", "{bad", """{"packageId":"42"}""")) assertNull(none, ChannelPackageId.extractChannelKey(none))
    }

    @Test
    fun aReadIsCachedUntilForced() {
        val apk = SdkTestSupport.channelApk(folder.newFile("game.apk"), """{"packageId":"pk01","channelKey":"ck01"}""").path
        // A first read with no path is remembered as "nothing there".
        assertNull(ChannelPackageId.readFrom(null))
        // The apk is not read here: the cached null from the unforced read answers instead.
        assertNull(ChannelPackageId.readChannelKeyFrom(apk))
        // force skips the cache, reads the apk and replaces the cached payload.
        assertEquals("pk01", ChannelPackageId.readFrom(apk, force = true))
        // Both parsers share the cached payload.
        assertEquals("ck01", ChannelPackageId.readChannelKeyFrom(null))
        // A forced read of a file that does not exist gives null.
        assertNull(ChannelPackageId.readFrom(folder.root.path + "/missing.apk", force = true))
    }

    @Test
    fun activationIsReportedOncePerGameAndPackage() {
        // An empty mark asks for a report. The mark made for g1 and pk01 stops only that same
        // pair; another package or another game reports again.
        assertTrue(ActivationGate.shouldReport("", "g1", ""))
        val mark = ActivationGate.mark("g1", "pk01")
        assertFalse(ActivationGate.shouldReport(mark, "g1", "pk01"))
        assertTrue(ActivationGate.shouldReport(mark, "g1", "pk02"))
        assertTrue(ActivationGate.shouldReport(mark, "g2", "pk01"))
    }
}
