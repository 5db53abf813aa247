/*
 * Builds the view for an HTML in-app campaign. createInAppView first checks that a web view can be
 * used and that every asset file was downloaded, then builds a full-width container placed below
 * the status bar. The web view is added to that container on the UI thread. It loads the campaign
 * HTML with the downloaded assets directory as its base URL and exposes a JavaScript bridge bound
 * to the container. The container takes focus so that a back press reaches its key listener, which
 * dismisses the stored in-app view. Failures are either tracked with a reason string or recorded
 * by marking the module cache as failed.
 */
package inapp.view

import android.app.Activity
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import assets.AssetDownloader
import logging.Logger
import model.SdkInstance
import types.ActionType
import core.InAppModuleManager
import core.InAppViewDismisser
import web.CustomWebView
import web.InAppWebViewClient
import web.JsBridge
import campaign.HtmlPayload
import campaign.ViewCreationMeta
import inappaction.InAppAction
import utils.PlatformHelper
import remoteconfig.RemoteConfigManager

internal class HtmlViewEngine(
    activity: Activity,
    private val sdkInstance: SdkInstance,
    private val payload: HtmlPayload,
    viewCreationMeta: ViewCreationMeta
) : BaseViewEngine(activity, payload, viewCreationMeta) {

    private val TAG = "InApp_7.1.2_HtmlViewEngine"
    private val statusBarHeight = viewCreationMeta.statusBarHeight
    private val deviceDimensions = viewCreationMeta.deviceDimensions
    /**
     * Set only by createInAppView after the layout is built; dismissView does nothing while it is
     * null.
     */
    private var inAppView: View? = null

    private fun createLayout(): View? {
        val containerView = RelativeLayout(activity)
        // Fixed id of the in-app container view
        containerView.id = 20001
        val rootViewParams = RelativeLayout.LayoutParams(
            deviceDimensions.width,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A top margin equal to the status bar height places the container just below the status
        // bar; the width is the device width and the height matches the parent.
        rootViewParams.setMargins(0, statusBarHeight, 0, 0)
        containerView.layoutParams = rootViewParams
        // Activity.runOnUiThread runs the setup at once when already on the UI thread and posts it
        // otherwise, so the web view may be attached after this method returns.
        postSetUpWebView(
            containerView,
            AssetDownloader(activity, sdkInstance).assetsPath(payload.campaignId())
        )
        setUpBackPressListeners(containerView)
        return containerView
    }

    private fun postSetUpWebView(containerLayout: ViewGroup, assetsPath: String) {
        activity.runOnUiThread {
            createWebView(assetsPath, containerLayout)
        }
    }

    private fun dismissView() {
        val inAppView = inAppView ?: return
        // Dismisses with a DISMISS action, the same path the back key takes.
        InAppViewDismisser(activity, sdkInstance).dismiss(
            inAppView, InAppAction(ActionType.DISMISS), payload
        )
    }

    private fun getBaseUrl(assetsPath: String): String = "file://$assetsPath/"

    private fun setUpBackPressListeners(rootView: View) {
        sdkInstance.logger.log {
            "$TAG handleBackPress() : "
        }
        // Focus is requested so the container receives key events; without it the back key would
        // not reach the key listener below.
        with(rootView) {
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                sdkInstance.logger.log {
                    "$TAG onFocusChanged() : ${this.id} : $hasFocus ${this.findFocus()?.id}"
                }
            }
            setOnKeyListener { _, keyCode, event ->
                try {
                    sdkInstance.logger.log {
                        "$TAG inAppView() : onKey() : $keyCode ${event.action}"
                    }
                    // Only key-down is handled: a back press dismisses and consumes the event, and
                    // any other key-down returns false. Key-up events and thrown exceptions fall
                    // through to false.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                sdkInstance.logger.log {
                                    "$TAG handleBackPress() : on back button pressed"
                                }
                                dismissView()
                                return@setOnKeyListener true
                            }
                            else -> return@setOnKeyListener false
                        }
                    }
                } catch (exception: Exception) {
                    sdkInstance.logger.log(1, exception) {
                        "$TAG onKey() : "
                    }
                }
                false
            }
        }
    }

    private fun createWebView(assetsPath: String, containerLayout: ViewGroup) {
        try {
            sdkInstance.logger.log {
                "$TAG setUpWebView() : will create web view."
            }
            val webView = CustomWebView(activity)
            webView.id = ViewCompat.generateViewId()
            val settings = webView.settings
            val remoteConfig = RemoteConfigManager.getConfig()
            // JavaScript is switched on or off from the remote config; the page scripts and the
            // bridge added below only run when it is on.
            settings.javaScriptEnabled = remoteConfig.isJavaScriptEnabled
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.displayZoomControls = false
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.webViewClient = InAppWebViewClient(payload)
            // Exposes the bridge to page scripts under a fixed global name, giving it the
            // activity, payload, container layout and SDK instance.
            webView.addJavascriptInterface(
                JsBridge(activity, payload, containerLayout, sdkInstance),
                "moengageInternal"
            )
            // The HTML is loaded from a string rather than a file, with the assets directory as
            // its base so relative asset paths resolve; no history URL is kept.
            webView.loadDataWithBaseURL(
                getBaseUrl(assetsPath),
                payload.htmlContent(),
                "text/html",
                "utf-8",
                null
            )
            webView.layoutParams = params
            // A transparent background lets transparent areas of the page show the activity behind
            // it.
            webView.setBackgroundColor(Color.TRANSPARENT)
            containerLayout.addView(webView)
        } catch (e: Throwable) {
            Logger.print(1, e) {
                "$TAG createWebView() : "
            }
            // Any failure while building the web view marks the module cache as failed;
            // createLayout still returns the container, which then holds no web view.
            InAppModuleManager.cache(sdkInstance).setFailed(true)
        }
    }

    fun createInAppView(): View? {
        sdkInstance.logger.log {
            "$TAG createInApp() : Will try to create in-app view for campaign-id: " +
                    payload.campaignId()
        }
        sdkInstance.logger.log {
            "$TAG createInApp() : Device Dimensions: $deviceDimensions, status bar height: $statusBarHeight"
        }
        val context = activity.applicationContext
        // Availability is checked with the application context; when no usable web view exists,
        // the failure is tracked and no view is built.
        val isWebViewDisabled = !PlatformHelper.isWebViewAvailable(context)
        if (isWebViewDisabled) {
            sdkInstance.logger.log {
                "$TAG createInApp() : Web-view cannot be used, either does not exist or is disabled."
            }
            trackCampaignFailure(payload, "IMP_WEB_VIEW_DISABLED", sdkInstance)
            return null
        }
        // When an asset download fails, no layout is built and the stored view is returned, which
        // is null unless an earlier call built one.
        if (areAssetsDownloaded()) {
            inAppView = createLayout()
        }
        return inAppView
    }

    private fun areAssetsDownloaded(): Boolean {
        // A payload without assets needs no download and counts as ready.
        val allAssetFiles = payload.assets()?.files() ?: return true
        val downloadedAssetsCount =
            AssetDownloader(activity, sdkInstance).downloadAssets(
                payload.campaignId(),
                allAssetFiles
            )
        // Any shortfall fails the campaign: for example, 3 asset files with 2 downloaded gives 2
        // != 3, so the failure is tracked and false is returned.
        if (downloadedAssetsCount != allAssetFiles.size) {
            trackCampaignFailure(campaignPayload, "IMP_FILE_DWNLD_FLR", sdkInstance)
            sdkInstance.logger.log(1) {
                "$TAG downloadAssets() : Assets download failed, cannot show inapp."
            }
            return false
        }
        return true
    }
}
