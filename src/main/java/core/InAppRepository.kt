package core

import campaign.CampaignPayload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class InAppDataManager(cache: InAppCache) {

    private val repository = InAppRepository(cache)

    fun repository() = repository
}

/**
 * Stores an instance's campaigns, in memory, and the events tracked for each campaign: failure
 * reasons, "SHOWN <count>", "CLICKED" and "DISMISSED".
 */
class InAppRepository(private val cache: InAppCache) {

    private val events = ConcurrentHashMap<String, MutableList<String>>()

    fun storeCampaignPayload(payload: CampaignPayload) {
        cache.campaigns.add(payload)
    }

    fun trackEvent(campaignId: String, event: String) {
        events.computeIfAbsent(campaignId) { CopyOnWriteArrayList() }.add(event)
    }

    fun trackedEvents(campaignId: String): List<String> = events[campaignId].orEmpty()
}
