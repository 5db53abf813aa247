package core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import campaign.CampaignPayload
import inapp.view.clearNonIntrusiveCampaign
import inappaction.InAppAction
import lk.InAppMessageData
import model.SdkInstance

class InAppViewDismisser(private val activity: Activity, private val sdkInstance: SdkInstance) {

    /**
     * Removes the in-app's view on the main thread and tells the dismiss listener. A nudge also
     * frees its position and its campaign is dropped.
     */
    fun dismiss(view: View, action: InAppAction, payload: CampaignPayload) {
        activity.runOnUiThread {
            sdkInstance.logger.log { "InApp_InAppViewDismisser dismiss() : ${action.actionType} ${payload.campaignId()}" }
            (view.parent as? ViewGroup)?.removeView(view)
            InAppModuleManager.cache(sdkInstance).dismissListener?.onDismiss(InAppMessageData(payload))
            clearNonIntrusiveCampaign(sdkInstance, payload, true)
        }
    }
}
