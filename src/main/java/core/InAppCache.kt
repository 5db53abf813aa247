package core

import campaign.CampaignPayload
import kk.InAppDismissListener
import kk.InAppListener
import kk.SelfHandledListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An instance's campaigns that may show, its listeners and its current in-app contexts.
 */
class InAppCache {

    val campaigns: MutableList<CampaignPayload> = CopyOnWriteArrayList()
    val inAppListeners: MutableList<InAppListener> = CopyOnWriteArrayList()

    @Volatile
    var inAppContext: Set<String> = emptySet()
        private set

    @Volatile
    var dismissListener: InAppDismissListener? = null
        private set

    @Volatile
    var selfHandledListener: SelfHandledListener? = null
        private set

    /**
     * Set when the web view of an in-app being built could not be made.
     */
    @Volatile
    var hasFailed = false
        private set

    fun updateInAppContext(contexts: Set<String>) {
        inAppContext = contexts
    }

    fun updateDismissListener(listener: InAppDismissListener?) {
        dismissListener = listener
    }

    fun updateSelfHandledListener(listener: SelfHandledListener?) {
        selfHandledListener = listener
    }

    fun setFailed(flag: Boolean) {
        hasFailed = flag
    }

    fun removeCampaign(campaignId: String) {
        campaigns.removeAll { it.campaignId() == campaignId }
    }
}
