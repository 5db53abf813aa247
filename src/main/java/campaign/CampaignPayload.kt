package campaign

import model.ViewDimension
import types.InAppPosition

/**
 * A campaign as synced from the server. Empty contexts mean it may show in any context.
 */
abstract class CampaignPayload(
    private val campaignId: String,
    private val campaignType: String,
    private val contexts: Set<String>
) {
    fun campaignId() = campaignId
    fun campaignType() = campaignType
    fun contexts() = contexts
}

class HtmlAssets(private val files: List<String>) {
    fun files() = files
}

open class HtmlPayload(
    campaignId: String,
    private val htmlContent: String,
    private val assets: HtmlAssets? = null,
    contexts: Set<String> = emptySet(),
    campaignType: String = "GENERAL"
) : CampaignPayload(campaignId, campaignType, contexts) {
    fun htmlContent() = htmlContent
    fun assets() = assets
}

class NonIntrusivePayload(
    campaignId: String,
    htmlContent: String,
    private val position: InAppPosition,
    assets: HtmlAssets? = null,
    contexts: Set<String> = emptySet()
) : HtmlPayload(campaignId, htmlContent, assets, contexts, "NON_INTRUSIVE") {
    fun position() = position
}

/**
 * A campaign whose content the app shows itself.
 */
class SelfHandledPayload(
    campaignId: String,
    private val content: String,
    contexts: Set<String> = emptySet()
) : CampaignPayload(campaignId, "SELF_HANDLED", contexts) {
    fun content() = content
}

data class ViewCreationMeta(val deviceDimensions: ViewDimension, val statusBarHeight: Int)

data class RgbaColor(val red: Int, val green: Int, val blue: Int, val alpha: Float)

data class BorderStyle(val color: RgbaColor?, val radius: Double, val width: Double)

data class PercentSpacing(val left: Double, val right: Double, val top: Double, val bottom: Double)

data class Spacing(val left: Int, val right: Int, val top: Int, val bottom: Int)
