package web

import android.content.Context
import android.webkit.WebView

/**
 * The in-app's web view: a plain WebView, nothing of its own yet.
 */
class CustomWebView(context: Context) : WebView(context)
