/*
 * Base class for in-app view engines: it holds the activity and campaign payload, and reports a
 * campaign failure by passing the payload and reason to the controller of the given SDK instance.
 */
package inapp.view

import android.app.Activity
import campaign.CampaignPayload
import campaign.ViewCreationMeta
import core.InAppModuleManager
import model.SdkInstance

internal abstract class BaseViewEngine(
    open val activity: Activity,
    open val campaignPayload: CampaignPayload,
    private val viewCreationMeta: ViewCreationMeta
) {

    fun trackCampaignFailure(
        payload: CampaignPayload,
        reason: String,
        sdkInstance: SdkInstance
    ) {
        InAppModuleManager.controller(sdkInstance)
            .trackCampaignFailure(payload, reason)
    }
}
