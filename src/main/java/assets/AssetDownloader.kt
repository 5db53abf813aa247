package assets

import android.content.Context
import model.SdkInstance
import java.io.File
import java.net.URL

/**
 * Downloads a campaign's assets into its folder in the app's files dir, one folder per app ID.
 */
class AssetDownloader(private val context: Context, private val sdkInstance: SdkInstance) {

    fun assetsPath(campaignId: String): String =
        File(context.filesDir, "inapp/${sdkInstance.appId}/$campaignId").absolutePath

    /**
     * Fetches each URL into the campaign's folder, under the last part of its path, and returns how
     * many arrived.
     */
    fun downloadAssets(campaignId: String, files: List<String>): Int {
        val folder = File(assetsPath(campaignId)).apply { mkdirs() }
        return files.count { url ->
            try {
                val source = URL(url)
                val target = File(folder, source.path.substringAfterLast('/'))
                source.openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                true
            } catch (e: Exception) {
                sdkInstance.logger.log(1, e) { "InApp_AssetDownloader downloadAssets() : $url" }
                false
            }
        }
    }
}
