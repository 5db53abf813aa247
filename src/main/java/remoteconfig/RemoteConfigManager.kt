package remoteconfig

data class RemoteConfig(val isJavaScriptEnabled: Boolean = true)

/**
 * Holds the current remote config. No sync exists here, so it keeps its defaults.
 */
object RemoteConfigManager {

    private val config = RemoteConfig()

    fun getConfig(): RemoteConfig = config
}
