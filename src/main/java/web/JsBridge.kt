package web

import android.app.Activity
import android.view.View
import android.webkit.JavascriptInterface
import campaign.HtmlPayload
import core.InAppViewDismisser
import inappaction.InAppAction
import model.SdkInstance
import types.ActionType

/**
 * The calls an in-app's HTML can make.
 */
class JsBridge(
    private val activity: Activity,
    private val payload: HtmlPayload,
    private val inAppView: View?,
    private val sdkInstance: SdkInstance
) {

    @JavascriptInterface
    fun dismiss() {
        val view = inAppView ?: return
        InAppViewDismisser(activity, sdkInstance).dismiss(view, InAppAction(ActionType.DISMISS), payload)
    }
}
