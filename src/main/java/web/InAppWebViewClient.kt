package web

import android.webkit.WebViewClient
import campaign.HtmlPayload

class InAppWebViewClient(@Suppress("unused") private val payload: HtmlPayload) : WebViewClient()
