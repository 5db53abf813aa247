/*
 * Tests how a self-handled campaign stored for an SDK instance reaches a SelfHandledListener. It
 * arrives either on request through getSelfHandledInApp or, when a listener is set, through
 * showInApp. Delivery is posted to the main looper, so results appear only after the main queue is
 * idled. The tests also cover context filtering, global opt-out and event tracking. The helper
 * object and the opt-out flag are shared across tests, so every test that opts out resets it in a
 * finally block.
 */
package inapp.helper

import android.os.Looper
import android.view.ViewGroup
import campaign.HtmlPayload
import campaign.NonIntrusivePayload
import campaign.SelfHandledPayload
import hh.SdkInstanceRegistry
import inapp.awaitMain
import inapp.idleMain
import inapp.newActivity
import inapp.newInstance
import inapp.repository
import kk.SelfHandledListener
import lk.InAppMessageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sj.InAppController
import types.InAppPosition

@RunWith(RobolectricTestRunner::class)
class InAppHelperSelfHandledTest {

    /**
     * The same helper object serves every test, so any state it keeps per appId or globally
     * carries over unless a test resets it.
     */
    private val helper = InAppHelper.getInstance()

    /** Records each call as the campaign ID, or "failure" for onFailure(null), with the thread it came on. */
    private class Recorder : SelfHandledListener {
        val calls = mutableListOf<String>()
        // Starts true and is only ever ANDed, so a single call off the main thread leaves it false
        // for good.
        var onMainThread = true
        override fun onSelfHandledAvailable(data: InAppMessageData) = record(data.campaignData.campaignId())
        // A non-null failure payload records "bad", so it fails the assertions instead of matching
        // the expected "failure".
        override fun onFailure(data: InAppMessageData?) = record(if (data == null) "failure" else "bad")
        private fun record(call: String) {
            onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
            calls.add(call)
        }
    }

    private fun selfHandledCalls(appId: String): List<String> {
        val recorder = Recorder()
        helper.getSelfHandledInApp(newActivity(), appId, recorder)
        // Nothing is recorded yet, which proves delivery is posted rather than synchronous.
        // idleMain then runs the queued main-looper work.
        assertEquals(emptyList<String>(), recorder.calls)
        idleMain()
        assertTrue(recorder.onMainThread)
        return recorder.calls
    }

    @Test
    fun getSelfHandledInAppPostsTheCampaignOrAFailure() {
        val instance = newInstance()
        // With nothing stored, the listener gets exactly one onFailure(null).
        assertEquals(listOf("failure"), selfHandledCalls(instance.appId))
        repository(instance).storeCampaignPayload(HtmlPayload("html", "<p/>"))
        repository(instance).storeCampaignPayload(SelfHandledPayload("self", "{}"))
        // An HTML and a self-handled campaign are both stored, but only the self-handled one,
        // "self", is delivered.
        assertEquals(listOf("self"), selfHandledCalls(instance.appId))
        // An appId with no instance also ends in a single failure rather than an exception.
        assertEquals(listOf("failure"), selfHandledCalls("unknown-app"))
    }

    @Test
    fun showInAppHandsSelfHandledCampaignToItsListener() {
        val instance = newInstance()
        repository(instance).storeCampaignPayload(SelfHandledPayload("self", "{}"))
        val recorder = Recorder()
        val activity = newActivity()

        helper.setSelfHandledListener(instance.appId, recorder)
        helper.showInApp(activity, instance.appId)
        // Setting the listener to null stops delivery, so the second showInApp adds no call.
        helper.setSelfHandledListener(instance.appId, null)
        helper.showInApp(activity, instance.appId)

        assertEquals(listOf("self"), recorder.calls)
        // The self-handled campaign is handed over, not inflated, so the activity's content view
        // stays empty.
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun registeredListenerIsToldWhenAnInAppShows() {
        val instance = newInstance()
        repository(instance).storeCampaignPayload(HtmlPayload("html", "<p/>"))
        val shown = mutableListOf<String>()
        helper.registerListener(instance.appId) { shown.add(it.campaignData.campaignId()) }

        helper.showInApp(newActivity(), instance.appId)

        // ifEmpty maps an empty list to null, so the block yields a value only once the listener
        // has recorded the shown campaign.
        assertEquals(listOf("html"), awaitMain { shown.ifEmpty { null } })
    }

    @Test
    fun campaignLimitedToContextsShowsOnlyWhileOneIsSet() {
        val instance = newInstance()
        // This campaign carries the contexts "cart" and "checkout".
        repository(instance).storeCampaignPayload(SelfHandledPayload("cart", "{}", setOf("cart", "checkout")))

        // No contexts are set yet, so the context-limited campaign is withheld.
        assertEquals(listOf("failure"), selfHandledCalls(instance.appId))
        // The set {"home", "cart"} shares "cart" with the campaign, so it now qualifies.
        helper.setContexts(setOf("home", "cart"), instance.appId)
        assertEquals(listOf("cart"), selfHandledCalls(instance.appId))
        // After clearInAppData, the campaign stops being delivered again.
        helper.clearInAppData(instance.appId)
        assertEquals(listOf("failure"), selfHandledCalls(instance.appId))
    }

    @Test
    fun nothingIsDeliveredAfterOptOut() {
        val instance = newInstance()
        repository(instance).storeCampaignPayload(SelfHandledPayload("self", "{}"))
        repository(instance).storeCampaignPayload(NonIntrusivePayload("nudge", "<p/>", InAppPosition.TOP))
        val recorder = Recorder()
        helper.setSelfHandledListener(instance.appId, recorder)
        val activity = newActivity()
        try {
            helper.optOutOfInApps()
            helper.showInApp(activity, instance.appId)
            helper.showNudge(activity, InAppPosition.TOP, instance.appId)
            // Once opted out, even a direct request for the self-handled campaign gets only a
            // failure.
            assertEquals(listOf("failure"), selfHandledCalls(instance.appId))
            assertEquals(emptyList<String>(), recorder.calls)
            assertNull(activity.findViewById(20001))
        } finally {
            // Opt-out lives in the controller singleton, so it is cleared here even if an
            // assertion throws.
            InAppController.getInstance().setOptedOut(false)
        }
    }

    @Test
    fun selfHandledEventsAreRecordedForTheDefaultInstance() {
        newInstance()
        // newInstance runs first so that a default instance exists. The test then uses that
        // default, not the value newInstance returned.
        val instance = SdkInstanceRegistry.getDefaultInstance()!!
        // Putting the appId in the campaign ID keeps its tracked events apart from those of other
        // tests.
        val data = InAppMessageData(SelfHandledPayload("events-${instance.appId}", "{}"))
        val context = newActivity()

        helper.sendSelfHandledCampaign(context, data, 2)
        helper.trackSelfHandledClick(context, data)
        helper.notifySelfHandledDismissed(context, data)
        try {
            // The calls made after opting out add nothing, so only the three events recorded
            // before it remain.
            helper.optOutOfInApps()
            helper.sendSelfHandledCampaign(context, data, 3)
            helper.trackSelfHandledClick(context, data)
            helper.notifySelfHandledDismissed(context, data)
        } finally {
            InAppController.getInstance().setOptedOut(false)
        }

        // The count passed to sendSelfHandledCampaign appears in the event, here 2 becomes "SHOWN
        // 2".
        assertEquals(listOf("SHOWN 2", "CLICKED", "DISMISSED"), repository(instance).trackedEvents(data.campaignData.campaignId()))
    }
}
