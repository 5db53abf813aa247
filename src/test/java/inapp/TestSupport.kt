package inapp

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import core.InAppModuleManager
import core.InAppRepository
import hh.SdkInstanceRegistry
import model.SdkInstance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import web.JsBridge
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

/** Registers an instance under an app ID of its own, as an app does at start. */
fun newInstance(): SdkInstance = SdkInstance("app-${UUID.randomUUID()}").also { SdkInstanceRegistry.addInstance(it) }

fun repository(sdkInstance: SdkInstance): InAppRepository = InAppModuleManager.dataManager(sdkInstance).repository()

/** A resumed activity, on a device that has a web view unless told otherwise. */
fun newActivity(hasWebView: Boolean = true): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, hasWebView)
    return activity
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, which the SDK's background work posts to, until value gives non-null. */
fun <T> awaitMain(value: () -> T?): T? {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        idleMain()
        value()?.let { return it }
        if (System.currentTimeMillis() > end) return null
        Thread.sleep(10)
    }
}

/** The bridge that the engine added to the web view, whatever name it gave it. */
fun bridgeOf(webView: WebView): JsBridge {
    val field = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }
    return (field.get(shadowOf(webView)) as Map<*, *>).values.single() as JsBridge
}

/** A loopback HTTP server that answers /assets/NAME with NAME's bytes and anything else with 404. */
class AssetServer : AutoCloseable {

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use(::answer) }
        }
    }

    private fun answer(client: Socket) {
        val request = client.getInputStream().bufferedReader()
        val path = request.readLine().split(" ")[1]
        while (!request.readLine().isNullOrEmpty()) continue
        val body = if (path.startsWith("/assets/")) path.removePrefix("/assets/").toByteArray() else null
        val status = if (body != null) "200 OK" else "404 Not Found"
        val head = "HTTP/1.1 $status\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n"
        client.getOutputStream().write(head.toByteArray() + (body ?: ByteArray(0)))
    }

    fun url(path: String) = "http://127.0.0.1:${socket.localPort}$path"

    override fun close() = socket.close()
}
