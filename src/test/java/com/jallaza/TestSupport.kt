package com.jallaza

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

const val SITE = "https://site.example.org/"
const val API = "https://site.example.org/api/"

// Runs the main looper until the condition holds, as the app's background threads post to it
fun awaitMain(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

// The config as the server gave it, so that the activities start without fetching it
fun configure(externalUrls: Array<String> = arrayOf()) {
    EndpointHelper.lastUpdated = System.currentTimeMillis()
    EndpointHelper.apiUrl = API
    EndpointHelper.siteUrl = SITE
    EndpointHelper.externalUrlList = externalUrls
}

fun startMain(intent: Intent? = null): ActivityController<MainWebViewActivity> =
    Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup()

val WebViewActivity.webView: ShadowWebView
    get() = shadowOf(findViewById<WebView>(R.id.webView))
