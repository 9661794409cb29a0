package com.jallaza

import android.app.AlertDialog
import android.content.Intent
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

// The start (job 1) against the config server, played by MockWebServer on this machine
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        EndpointHelper.lastUpdated = 0
        EndpointHelper.siteUrl = ""
        EndpointHelper.configBaseUrl = server.url("/partners/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun serveConfig() = server.enqueue(
        MockResponse().setBody("""{"name": "Demo", "api": "$API", "site": "$SITE", "unknown": 1}""")
            .setBodyDelay(1, TimeUnit.SECONDS)
    )

    @Test
    fun showsLoaderThenOpensTheConfiguredSite() {
        serveConfig()
        val activity = startMain().get()
        assertEquals("file:///android_asset/loader.html", activity.webView.lastLoadedUrl)
        awaitMain { activity.webView.lastLoadedUrl == SITE }
        assertEquals("/partners/demo-partner.json", server.takeRequest().path)
    }

    @Test
    fun opensTheLinkItWasStartedWith() {
        serveConfig()
        val intent = Intent().putExtra("link", SITE + "courses/7")
        val activity = startMain(intent).get()
        awaitMain { activity.webView.lastLoadedUrl == SITE + "courses/7" }
    }

    @Test
    fun unreachableConfigEndsInDialogWhoseOkCloses() {
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(500)
        }
        val activity = startMain().get()
        awaitMain(60) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { activity.isFinishing }
        assertTrue(server.requestCount > 1)
    }
}
