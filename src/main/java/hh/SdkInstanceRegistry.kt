package hh

import model.SdkInstance

/**
 * The instances an app has registered, by app ID. The first one added is the default instance.
 */
object SdkInstanceRegistry {

    private val instances = LinkedHashMap<String, SdkInstance>()

    @Synchronized
    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.appId] = sdkInstance
    }

    @Synchronized
    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    @Synchronized
    fun getDefaultInstance(): SdkInstance? = instances.values.firstOrNull()

    /**
     * A null app ID gives the default instance.
     */
    fun getInstance(appId: String?): SdkInstance? =
        if (appId == null) getDefaultInstance() else getInstanceForAppId(appId)
}
