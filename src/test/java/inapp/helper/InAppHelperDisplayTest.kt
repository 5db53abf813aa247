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
import campaign.ViewCreationMeta
import core.NudgeCache
import hh.SdkInstanceRegistry
import inapp.AssetServer
import inapp.awaitMain
import inapp.idleMain
import inapp.bridgeOf
import inapp.newActivity
import inapp.newInstance
import inapp.repository
import inapp.view.HtmlViewEngine
import lk.InAppMessageData
import model.ViewDimension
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

        // Built on the main thread, the web view and its bridge are set up before createInAppView returns.
        val meta = ViewCreationMeta(ViewDimension(100, 100), 0)
        val view = HtmlViewEngine(activity, instance, HtmlPayload("dismiss", "<p/>"), meta).createInAppView() as ViewGroup
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        bridgeOf(view.getChildAt(0) as WebView).dismiss()
        idleMain()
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
        idleMain()
        assertEquals(1, content.childCount)

        nudge.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idleMain()
        assertFalse(NudgeCache.isPositionTaken(InAppPosition.BOTTOM_LEFT))
        helper.showNudge(activity, InAppPosition.BOTTOM_LEFT, null)
        val next = awaitMain { activity.findViewById<ViewGroup>(20001) }!!.getChildAt(0) as WebView
        assertEquals("<p>2</p>", shadowOf(next).lastLoadDataWithBaseURL.data)
        content.removeAllViews()
        NudgeCache.removeFromStorage(InAppPosition.BOTTOM_LEFT)
    }
}
