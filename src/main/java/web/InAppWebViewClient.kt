package web

import android.webkit.WebViewClient
import campaign.HtmlPayload

/**
 * The in-app's web view client: a plain WebViewClient, nothing of its own yet.
 */
class InAppWebViewClient(@Suppress("unused") private val payload: HtmlPayload) : WebViewClient()
