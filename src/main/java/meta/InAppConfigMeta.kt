package meta

import types.InAppPosition

open class InAppConfigMeta(private val campaignId: String) {
    fun campaignId() = campaignId
}

class NonIntrusiveConfigMeta(campaignId: String, private val position: InAppPosition) :
    InAppConfigMeta(campaignId) {
    fun position() = position
}
