package inapp.helper

import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import assets.AssetDownloader
import campaign.HtmlAssets
import campaign.HtmlPayload
import campaign.NonIntrusivePayload
import core.NudgeCache
import hh.SdkInstanceRegistry
import inapp.AssetServer
import inapp.awaitMain
import inapp.bridgeOf
import inapp.newActivity
import inapp.newInstance
import inapp.repository
import lk.InAppMessageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import types.InAppPosition
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InAppHelperDisplayTest {

    private val helper = InAppHelper.getInstance()

    @Test
    fun showInAppShowsHtmlCampaignWithItsAssets() {
        AssetServer().use { server ->
            val instance = newInstance()
            repository(instance).storeCampaignPayload(
                HtmlPayload("html", "<img src='logo.png'>", HtmlAssets(listOf(server.url("/assets/logo.png"))))
            )
            val activity = newActivity()

            helper.showInApp(activity, instance.appId)

            val container = awaitMain { activity.findViewById<ViewGroup>(20001) }!!
            val webView = container.getChildAt(0) as WebView
            val folder = AssetDownloader(activity, instance).assetsPath("html")
            assertEquals("<img src='logo.png'>", shadowOf(webView).lastLoadDataWithBaseURL.data)
            assertEquals("file://$folder/", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
            assertEquals("logo.png", File(folder, "logo.png").readText())
            assertTrue(webView.settings.javaScriptEnabled)
            assertNotNull(bridgeOf(webView))
        }
    }

    @Test
    fun showInAppRecordsWhyNothingShows() {
        AssetServer().use { server ->
            val noWebView = newInstance()
            repository(noWebView).storeCampaignPayload(HtmlPayload("no-web-view", "<p/>"))
            val brokenAsset = newInstance()
            repository(brokenAsset).storeCampaignPayload(
                HtmlPayload("broken", "<p/>", HtmlAssets(listOf(server.url("/assets/a.png"), server.url("/missing.png"))))
            )

            helper.showInApp(newActivity(hasWebView = false), noWebView.appId)
            val activity = newActivity()
            helper.showInApp(activity, brokenAsset.appId)
            helper.showInApp(activity, "unknown-app")

            assertEquals(listOf("IMP_WEB_VIEW_DISABLED"), awaitMain { repository(noWebView).trackedEvents("no-web-view").ifEmpty { null } })
            assertEquals(listOf("IMP_FILE_DWNLD_FLR"), awaitMain { repository(brokenAsset).trackedEvents("broken").ifEmpty { null } })
            assertNull(activity.findViewById(20001))
        }
    }

    @Test
    fun backKeyAndBridgeDismissTheInAppAndTellTheListener() {
        val instance = newInstance()
        repository(instance).storeCampaignPayload(HtmlPayload("dismiss", "<p/>"))
        val dismissed = mutableListOf<InAppMessageData>()
        helper.setInAppListener(instance.appId) { dismissed.add(it) }
        val activity = newActivity()

        helper.showInApp(activity, instance.appId)
        val container = awaitMain { activity.findViewById<ViewGroup>(20001) }!!
        assertTrue(container.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNull(awaitMain { activity.findViewById<ViewGroup>(20001) })

        helper.showInApp(activity, instance.appId)
        val webView = awaitMain { activity.findViewById<ViewGroup>(20001) }!!.getChildAt(0) as WebView
        bridgeOf(webView).dismiss()
        awaitMain { null }
        assertNull(activity.findViewById(20001))
        assertEquals(listOf("dismiss", "dismiss"), dismissed.map { it.campaignData.campaignId() })
    }

    @Test
    fun nudgeShowsAtItsPositionUntilDismissed() {
        newInstance()
        val instance = SdkInstanceRegistry.getDefaultInstance()!!
        repository(instance).storeCampaignPayload(NonIntrusivePayload("nudge-1", "<p>1</p>", InAppPosition.BOTTOM_LEFT))
        repository(instance).storeCampaignPayload(NonIntrusivePayload("nudge-2", "<p>2</p>", InAppPosition.BOTTOM_LEFT))
        val activity = newActivity()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!

        helper.showNudge(activity, InAppPosition.BOTTOM_LEFT, null)
        val nudge = awaitMain { activity.findViewById<ViewGroup>(20001) }!!
        assertEquals(Gravity.BOTTOM or Gravity.START, (nudge.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(NudgeCache.isPositionTaken(InAppPosition.BOTTOM_LEFT))
        helper.showNudge(activity, InAppPosition.BOTTOM_LEFT, null)
        awaitMain { null }
        assertEquals(1, content.childCount)

        nudge.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        awaitMain { null }
        assertFalse(NudgeCache.isPositionTaken(InAppPosition.BOTTOM_LEFT))
        helper.showNudge(activity, InAppPosition.BOTTOM_LEFT, null)
        val next = awaitMain { activity.findViewById<ViewGroup>(20001) }!!.getChildAt(0) as WebView
        assertEquals("<p>2</p>", shadowOf(next).lastLoadDataWithBaseURL.data)
        content.removeAllViews()
        NudgeCache.removeFromStorage(InAppPosition.BOTTOM_LEFT)
    }
}
