package lk

import campaign.CampaignPayload

/**
 * What the app and its listeners get of a campaign.
 */
data class InAppMessageData(val campaignData: CampaignPayload)
