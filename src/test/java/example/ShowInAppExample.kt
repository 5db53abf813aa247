package example

import android.view.ViewGroup
import android.webkit.WebView
import assets.AssetDownloader
import campaign.HtmlAssets
import campaign.HtmlPayload
import core.InAppModuleManager
import hh.SdkInstanceRegistry
import inapp.AssetServer
import inapp.awaitMain
import inapp.helper.InAppHelper
import inapp.newActivity
import model.SdkInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Shows one HTML in-app as an app would, with Robolectric as the device:
 * mvn -B test -Dtest=ShowInAppExample
 * It also plays the server's part: the campaign's asset comes from a loopback server, and the
 * campaign is stored as the sync would store it.
 */
@RunWith(RobolectricTestRunner::class)
class ShowInAppExample {

    @Test
    fun showInApp() = AssetServer().use { server ->
        val appId = "example-app"
        val sdkInstance = SdkInstance(appId).also { SdkInstanceRegistry.addInstance(it) }
        InAppModuleManager.dataManager(sdkInstance).repository().storeCampaignPayload(
            HtmlPayload("welcome", "<h1>Welcome</h1><img src='banner.png'>", HtmlAssets(listOf(server.url("/assets/banner.png"))))
        )
        val activity = newActivity()

        InAppHelper.getInstance().showInApp(activity, appId)

        val container = awaitMain { activity.findViewById<ViewGroup>(20001) } ?: error("nothing was shown")
        val webView = container.getChildAt(0) as WebView
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        val asset = File(AssetDownloader(activity, sdkInstance).assetsPath("welcome"), "banner.png")
        println("Shown: container ${container.id} holding ${webView.javaClass.simpleName}, JavaScript ${webView.settings.javaScriptEnabled}")
        println("HTML: ${loaded.data}")
        println("Base URL: ${loaded.baseUrl}")
        println("Asset: $asset (${asset.length()} bytes: ${asset.readText()})")
    }
}
