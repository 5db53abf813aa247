package core

import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one cache, one controller and one data manager per SdkInstance.
 */
object InAppModuleManager {

    private val caches = ConcurrentHashMap<String, InAppCache>()
    private val controllers = ConcurrentHashMap<String, InstanceController>()
    private val dataManagers = ConcurrentHashMap<String, InAppDataManager>()

    fun cache(sdkInstance: SdkInstance): InAppCache =
        caches.computeIfAbsent(sdkInstance.appId) { InAppCache() }

    fun controller(sdkInstance: SdkInstance): InstanceController =
        controllers.computeIfAbsent(sdkInstance.appId) { InstanceController(sdkInstance) }

    fun dataManager(sdkInstance: SdkInstance): InAppDataManager =
        dataManagers.computeIfAbsent(sdkInstance.appId) { InAppDataManager(cache(sdkInstance)) }
}
