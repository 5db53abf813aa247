package sj

import android.content.Context
import model.SdkInstance

object InAppValidator {

    fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        !InAppController.getInstance().isOptedOut()
}
