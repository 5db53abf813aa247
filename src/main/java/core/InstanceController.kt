package core

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import campaign.CampaignPayload
import campaign.HtmlPayload
import campaign.NonIntrusivePayload
import campaign.SelfHandledPayload
import campaign.ViewCreationMeta
import inapp.view.HtmlViewEngine
import inapp.view.setLayoutGravity
import kk.SelfHandledListener
import lk.InAppMessageData
import model.SdkInstance
import model.ViewDimension
import sj.InAppValidator
import types.InAppPosition
import utils.PlatformHelper
import kotlin.concurrent.thread

/**
 * Shows an instance's campaigns and records what happens to them.
 */
class InstanceController(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_InstanceController"
    private val cache get() = InAppModuleManager.cache(sdkInstance)
    private val repository get() = InAppModuleManager.dataManager(sdkInstance).repository()

    fun showInApp(context: Context) {
        val activity = activityOf(context, "showInApp") ?: return
        if (!InAppValidator.isModuleEnabled(context, sdkInstance)) return
        when (val payload = eligibleCampaign { it !is NonIntrusivePayload }) {
            is SelfHandledPayload -> cache.selfHandledListener?.onSelfHandledAvailable(InAppMessageData(payload))
            is HtmlPayload -> show(activity, payload, null)
            else -> sdkInstance.logger.log { "$tag showInApp() : no campaign to show" }
        }
    }

    fun showNudge(context: Context, position: InAppPosition) {
        val activity = activityOf(context, "showNudge") ?: return
        if (!InAppValidator.isModuleEnabled(context, sdkInstance) || NudgeCache.isPositionTaken(position)) return
        val payload = eligibleCampaign { it is NonIntrusivePayload && it.position() == position } ?: return
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setLayoutGravity(sdkInstance, params, position)
        show(activity, payload as NonIntrusivePayload, params)
    }

    fun getSelfHandledInApp(context: Context, listener: SelfHandledListener) {
        val payload = if (InAppValidator.isModuleEnabled(context, sdkInstance)) {
            eligibleCampaign { it is SelfHandledPayload }
        } else null
        PlatformHelper.runOnMainThread {
            if (payload == null) listener.onFailure(null) else listener.onSelfHandledAvailable(InAppMessageData(payload))
        }
    }

    fun selfHandledClicked(context: Context, data: InAppMessageData) {
        repository.trackEvent(data.campaignData.campaignId(), "CLICKED")
    }

    fun trackCampaignFailure(payload: CampaignPayload, reason: String) {
        sdkInstance.logger.log(1) { "$tag trackCampaignFailure() : ${payload.campaignId()} $reason" }
        repository.trackEvent(payload.campaignId(), reason)
    }

    private fun activityOf(context: Context, caller: String): Activity? {
        if (context !is Activity) sdkInstance.logger.log(1) { "$tag $caller() : context is not an Activity" }
        return context as? Activity
    }

    /**
     * The first stored campaign that passes the filter and whose contexts are empty or include a
     * current one.
     */
    private fun eligibleCampaign(filter: (CampaignPayload) -> Boolean): CampaignPayload? {
        val current = cache.inAppContext
        return cache.campaigns.firstOrNull { payload ->
            filter(payload) && (payload.contexts().isEmpty() || payload.contexts().any { it in current })
        }
    }

    /**
     * Builds the view off the main thread and adds it to the activity's content view on it.
     */
    private fun show(activity: Activity, payload: HtmlPayload, params: FrameLayout.LayoutParams?) {
        val metrics = activity.resources.displayMetrics
        val visibleFrame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
        val meta = ViewCreationMeta(ViewDimension(metrics.widthPixels, metrics.heightPixels), visibleFrame.top)
        thread(isDaemon = true) {
            val view = HtmlViewEngine(activity, sdkInstance, payload, meta).createInAppView() ?: return@thread
            PlatformHelper.runOnMainThread {
                if (cache.hasFailed) {
                    cache.setFailed(false)
                    return@runOnMainThread
                }
                val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnMainThread
                content.addView(view, params ?: view.layoutParams)
                if (payload is NonIntrusivePayload) NudgeCache.addPosition(payload.position())
                cache.inAppListeners.forEach { it.onShown(InAppMessageData(payload)) }
            }
        }
    }
}
