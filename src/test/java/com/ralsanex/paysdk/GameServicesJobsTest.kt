/*
 * Covers signed-in game services: role reporting, ad slots with repeated watch reports, event
 * tracking against the published event dictionary, and a remote image load with a URL that cannot
 * be parsed. Each SDK call hands its outcome to a Capture, and await runs the main looper until
 * the callback has fired.
 */
package com.ralsanex.paysdk

import android.graphics.Bitmap
import com.ralsanex.paysdk.SdkTestSupport.Capture
import com.ralsanex.paysdk.internal.util.RemoteImage
import com.ralsanex.paysdk.model.AdReportResult
import com.ralsanex.paysdk.model.AdSlot
import com.ralsanex.paysdk.model.EventDictItem
import com.ralsanex.paysdk.model.EventReportResult
import com.ralsanex.paysdk.model.RoleReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Role report, ads and events, for a signed-in player. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GameServicesJobsTest {
    @get:Rule val sdk = SdkTestSupport.SdkRule(loggedIn = true)

    @Test
    fun roleIsReported() {
        val report = Capture<Unit>()
        // The role is reported with loginReport set to true.
        RankPaySdk.reportRole(RoleReport("s1", "r1", "一区", "勇者", "12", loginReport = true), report)
        report.await()
    }

    @Test
    fun adSlotsAreFetchedAndAWatchIsReportedOnce() {
        val slots = Capture<List<AdSlot>>()
        RankPaySdk.getAdSlots(slots)
        // first throws if no slot has the type reward_video, so the server must offer at least
        // one.
        val video = slots.await().first { it.adType == "reward_video" }
        val first = Capture<AdReportResult>()
        RankPaySdk.reportAdWatched(video, reportNo = "rn-1", callback = first)
        assertFalse(first.await().duplicate)
        val repeat = Capture<AdReportResult>()
        // The same reportNo is sent a second time. The server flags it as a duplicate and returns
        // the first report's id.
        RankPaySdk.reportAdWatched(video, reportNo = "rn-1", callback = repeat)
        assertTrue(repeat.await().duplicate)
        assertEquals(first.result!!.reportId, repeat.result!!.reportId)
    }

    @Test
    fun eventsOutsideTheDictAreDroppedAndTheRestFlushed() {
        val dict = Capture<List<EventDictItem>>()
        // track checks codes against this dictionary, so it is refreshed before any event is
        // tracked.
        RankPaySdk.refreshEventDict(dict)
        assertTrue(dict.await().any { it.eventCode == "level_up" })
        assertTrue(RankPaySdk.track("level_up", "s1", "r1", mapOf("level" to 12)))
        // A code that is not in the dictionary returns false and is not queued, so only the
        // level_up event remains pending.
        assertFalse(RankPaySdk.track("not_published"))
        assertEquals(1, RankPaySdk.pendingEventCount())
        val flushed = Capture<EventReportResult>()
        RankPaySdk.flushEvents(flushed)
        // Flushing sends the one queued event, and the queue is empty afterwards.
        assertEquals(1, flushed.await().accepted)
        assertEquals(0, RankPaySdk.pendingEventCount())
    }

    @Test
    fun anImageUrlThatCannotBeParsedGivesNull() {
        var loaded: Bitmap? = null
        var done = false
        // The space in the host makes the URL unparseable, so the callback gets null instead of a
        // bitmap.
        RemoteImage.load("http://bad host/qr.png") { loaded = it; done = true }
        SdkTestSupport.awaitMain { done }
        assertNull(loaded)
    }
}
