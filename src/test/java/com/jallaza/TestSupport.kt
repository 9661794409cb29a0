package com.jallaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

const val SITE = "https://site.example.org/"
const val API = "https://site.example.org/api/"

// Runs the main looper until the condition holds, as the app's background threads post to it
fun awaitMain(seconds: Long = 10, condition: () -> Boolean) {
    // Wall time, not Robolectric's clock, since the app's work runs on real threads.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // Gives the background threads time to post to the main looper.
        Thread.sleep(20)
    }
}

// The config as the server gave it, so that the activities start without fetching it
fun configure(externalUrls: Array<String> = arrayOf()) {
    // A fresh lastUpdated keeps the five-minute limit from fetching.
    EndpointHelper.lastUpdated = System.currentTimeMillis()
    EndpointHelper.apiUrl = API
    EndpointHelper.siteUrl = SITE
    EndpointHelper.externalUrlList = externalUrls
}

fun startMain(intent: Intent? = null): ActivityController<MainWebViewActivity> =
    Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup()

val WebViewActivity.webView: ShadowWebView
    get() = shadowOf(findViewById<WebView>(R.id.webView))

/**
 * Headers live in a mutable map, so the app can add some, such as Referer, and the test can read
 * them back.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    private val headers = mutableMapOf<String, String>()
    override fun getRequestHeaders(): MutableMap<String, String> = headers
}

// A link followed in the activity's web view; true when the app took it over
fun WebViewActivity.follow(url: String): Boolean {
    val view = findViewById<WebView>(R.id.webView)
    return webView.webViewClient.shouldOverrideUrlLoading(view, request(url))
}

// A key pressed in the activity's web view, as its key listener sees it; true when the app took the key
fun WebViewActivity.pressKey(code: Int): Boolean {
    val view = findViewById<WebView>(R.id.webView)
    // Read by reflection from View's private fields; breaks if Android renames them.
    val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view)
    val listener = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info)
    return (listener as View.OnKeyListener).onKey(view, code, KeyEvent(KeyEvent.ACTION_DOWN, code))
}

// A page's permission request for the camera, recording what the app answered
class CameraRequest(private val origin: String = SITE) : PermissionRequest() {
    var answer: String? = null
    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<out String>?) { answer = "granted" }
    override fun deny() { answer = "denied" }
}

// Opens the page's file input and hands back what the chooser gave; the page must get one answer
fun WebViewActivity.chooseFile(chosen: Uri?, result: Int = Activity.RESULT_OK): Array<Uri>? {
    // A list, not a var, so a second answer fails single().
    val received = ArrayList<Array<Uri>?>()
    webView.webChromeClient.onShowFileChooser(findViewById(R.id.webView), { received.add(it) }, null)
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
    // The chosen file rides as the result's data; null with RESULT_CANCELED.
    shadowOf(this).receiveResult(started.intent, result, Intent().setData(chosen))
    return received.single()
}
