package inapp.helper

import android.content.Context
import logging.Logger
import utils.PlatformHelper
import hh.SdkInstanceRegistry
import kk.InAppDismissListener
import kk.InAppListener
import kk.SelfHandledListener
import lk.InAppMessageData
import types.InAppPosition
import sj.InAppController
import core.InAppModuleManager
import sj.InAppValidator
import sj.SelfHandledHelper

/**
 * This is the entry point for in-app features, and there is one shared object obtained through
 * getInstance. Most calls look up an instance by app ID and do nothing when none is registered.
 */
class InAppHelper private constructor() {

    private val tag = "InApp_7.1.3_MoEInAppHelper"

    /**
     * Registers an [InAppListener] for the given instance.
     *
     * @param appId [String]
     * @param listener [InAppListener]
     */
    @SuppressWarnings("unused")
    fun registerListener(appId: String, listener: InAppListener) {
        // An unknown appId drops the listener without any log.
        val validInstance = SdkInstanceRegistry.getInstanceForAppId(appId) ?: return
        InAppModuleManager.cache(validInstance).inAppListeners.add(listener)
    }

    /**
     * Requests the self handled in-app for the given instance.
     *
     * @param context [Context] The application context
     * @param appId [String] App ID
     * @param listener [SelfHandledListener] receives null if the instance is not found
     */
    @SuppressWarnings("unused")
    fun getSelfHandledInApp(context: Context, appId: String, listener: SelfHandledListener) {
        val sdkInstance = SdkInstanceRegistry.getInstanceForAppId(appId)
        if (sdkInstance != null) {
            sdkInstance.logger.log { "$tag getSelfHandledInApp() : " }
            InAppModuleManager.controller(sdkInstance).getSelfHandledInApp(context, listener)
        } else {
            Logger.print(1) { "$tag getSelfHandledInApp() : Instance not found" }
            // Callers still get a callback when no instance exists. onFailure(null) is posted to
            // the main thread rather than called on the current one.
            PlatformHelper.runOnMainThread { listener.onFailure(null) }
        }
    }

    /**
     * This goes through the InAppController singleton and is not tied to any app ID.
     */
    @SuppressWarnings("unused")
    fun optOutOfInApps() {
        InAppController.getInstance().setOptedOut(true)
    }

    /**
     * Clears the in-app contexts of the given instance.
     */
    @SuppressWarnings("unused")
    fun clearInAppData(appId: String) {
        val sdkInstance = SdkInstanceRegistry.getInstanceForAppId(appId) ?: return
        // Replacing the contexts with an empty set is how they are cleared.
        InAppModuleManager.cache(sdkInstance).updateInAppContext(emptySet())
    }

    /**
     * Notifies the SDK that a self handled campaign has been shown to the user.
     *
     * @param context [Context] The application context
     * @param data [InAppMessageData] the shown campaign
     * @param campaignShownCount number of times the campaign has been shown
     */
    @SuppressWarnings("unused")
    fun sendSelfHandledCampaign(context: Context, data: InAppMessageData, campaignShownCount: Int) {
        // This uses the default instance, not an app ID. Without a default instance, or with the
        // module disabled, the call does nothing.
        val sdkInstance = SdkInstanceRegistry.getDefaultInstance() ?: return
        if (!InAppValidator.isModuleEnabled(context, sdkInstance)) return
        SelfHandledHelper.selfHandledShown(context, sdkInstance, data.campaignData, campaignShownCount)
    }

    /**
     * Notifies the SDK that a self handled campaign has been dismissed.
     *
     * @param context [Context] the application context
     * @param data [InAppMessageData] the dismissed campaign
     */
    @SuppressWarnings("unused")
    fun notifySelfHandledDismissed(context: Context, data: InAppMessageData) {
        val sdkInstance = SdkInstanceRegistry.getDefaultInstance() ?: return
        // Unlike the shown and click calls, failures here are logged and not rethrown.
        try {
            if (!InAppValidator.isModuleEnabled(context, sdkInstance)) return
            SelfHandledHelper.selfHandledDismissed(context, sdkInstance, data.campaignData)
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag selfHandledDismissed() : " }
        }
    }

    /**
     * Notifies the SDK that a self handled campaign has been clicked.
     *
     * @param context [Context] a valid application context
     * @param data [InAppMessageData] the clicked self handled in-app
     */
    @SuppressWarnings("unused")
    fun trackSelfHandledClick(context: Context, data: InAppMessageData) {
        // The same default-instance and module checks apply as in sendSelfHandledCampaign.
        val sdkInstance = SdkInstanceRegistry.getDefaultInstance() ?: return
        if (!InAppValidator.isModuleEnabled(context, sdkInstance)) return
        InAppModuleManager.controller(sdkInstance).selfHandledClicked(context, data)
    }

    /**
     * Sets the [InAppDismissListener] of the given instance.
     *
     * @param appId [String]
     * @param listener [InAppDismissListener]
     */
    @SuppressWarnings("unused")
    fun setInAppListener(appId: String, listener: InAppDismissListener?) {
        val sdkInstance = SdkInstanceRegistry.getInstanceForAppId(appId) ?: return
        InAppModuleManager.cache(sdkInstance).updateDismissListener(listener)
    }

    /**
     * Sets the in-app contexts of the given instance.
     *
     * @param contexts [Set<String>] Contexts to be set.
     * @param appId [String] App ID
     */
    @SuppressWarnings("unused")
    fun setContexts(contexts: Set<String>, appId: String) {
        val sdkInstance = SdkInstanceRegistry.getInstanceForAppId(appId) ?: return
        InAppModuleManager.cache(sdkInstance).updateInAppContext(contexts)
    }

    /**
     * Sets up listener of self handled in-app.
     *
     * @param appId [String] App ID
     * @param listener [SelfHandledListener] for callbacks on self handled campaigns
     */
    @SuppressWarnings("unused")
    fun setSelfHandledListener(appId: String, listener: SelfHandledListener?) {
        // A null listener is passed through to the cache unchanged.
        val sdkInstance = SdkInstanceRegistry.getInstanceForAppId(appId) ?: return
        sdkInstance.logger.log { "$tag setSelfHandledListener() : Setting self handled listener: $listener" }
        InAppModuleManager.cache(sdkInstance).updateSelfHandledListener(listener)
    }

    /**
     * Show campaign to the user
     *
     * @param context [Context]
     * @param appId [String] App ID
     */
    @SuppressWarnings("unused")
    fun showInApp(context: Context, appId: String) {
        val validInstance = SdkInstanceRegistry.getInstanceForAppId(appId)
        if (validInstance == null) {
            Logger.print { "$tag showInApp() : Instance not initialised, cannot process further" }
            return
        }
        InAppModuleManager.controller(validInstance).showInApp(context)
    }

    /**
     * Shows a nudge at the given position.
     *
     * @param context [Context] a valid application context
     * @param inAppPosition [InAppPosition] the position of the nudge
     * @param appId [String] App ID
     */
    @SuppressWarnings("unused")
    fun showNudge(context: Context, inAppPosition: InAppPosition, appId: String?) {
        // appId may be null here, and the lookup uses getInstance rather than getInstanceForAppId.
        val validInstance = SdkInstanceRegistry.getInstance(appId)
        if (validInstance == null) {
            Logger.print { "$tag showNudge() : Instance not initialised, cannot process further" }
            return
        }
        InAppModuleManager.controller(validInstance).showNudge(context, inAppPosition)
    }

    companion object {

        private var instance: InAppHelper? = null

        fun getInstance(): InAppHelper {
            // The fast path reads without locking. The second check under the class lock keeps
            // concurrent first calls from each creating their own object.
            return instance ?: synchronized(InAppHelper::class.java) {
                val inst = instance ?: InAppHelper()
                instance = inst
                inst
            }
        }
    }
}
