package utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object PlatformHelper {

    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun isWebViewAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
}
