package sj

import android.content.Context
import campaign.CampaignPayload
import core.InAppModuleManager
import model.SdkInstance

/**
 * Records what the app reports of the self handled campaigns it shows.
 */
object SelfHandledHelper {

    fun selfHandledShown(context: Context, sdkInstance: SdkInstance, campaignData: CampaignPayload, count: Int) {
        InAppModuleManager.dataManager(sdkInstance).repository()
            .trackEvent(campaignData.campaignId(), "SHOWN $count")
    }

    fun selfHandledDismissed(context: Context, sdkInstance: SdkInstance, campaignData: CampaignPayload) {
        InAppModuleManager.dataManager(sdkInstance).repository()
            .trackEvent(campaignData.campaignId(), "DISMISSED")
    }
}
