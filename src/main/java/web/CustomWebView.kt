package web

import android.content.Context
import android.webkit.WebView

class CustomWebView(context: Context) : WebView(context)
