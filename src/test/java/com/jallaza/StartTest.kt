/*
 * Runs the config fetch against a MockWebServer on this machine. Before each test, EndpointHelper
 * is reset and its base URL is pointed at the server's /partners/ path. Tests then either start
 * MainWebViewActivity, which shows a loader until the config arrives, or call updateEndpoints
 * directly and block on its callback. The queued responses cover defaults, the five-minute
 * throttle, change detection, failures and the retry that ends in a closing dialog.
 */
package com.jallaza

import android.app.AlertDialog
import android.content.Intent
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

// The start against the config server, played by MockWebServer on this machine
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        // Zero forces a fetch, and the empty site URL makes the activity wait for one.
        EndpointHelper.lastUpdated = 0
        EndpointHelper.siteUrl = ""
        EndpointHelper.configBaseUrl = server.url("/partners/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The one-second body delay keeps the loader page up long enough to be seen before the site
     * loads.
     */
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
        // The config is fetched from the file demo-partner.json under the base path.
        assertEquals("/partners/demo-partner.json", server.takeRequest().path)
    }

    @Test
    fun opensTheLinkItWasStartedWith() {
        serveConfig()
        val intent = Intent().putExtra("link", SITE + "courses/7")
        val activity = startMain(intent).get()
        awaitMain { activity.webView.lastLoadedUrl == SITE + "courses/7" }
    }

    /**
     * The callback runs off the test thread, so its answer goes through a queue; after ten seconds
     * the poll returns null and !! fails the test.
     */
    private fun update(): Boolean {
        val answer = LinkedBlockingQueue<Boolean>()
        EndpointHelper.updateEndpoints { answer.put(it) }
        return answer.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun configRules() {
        // optional fields take their defaults, unknown keys are ignored
        server.enqueue(MockResponse().setBody("""{"name": "Demo", "api": "$API", "site": "$SITE", "unknown": 1}"""))
        // true means the stored config changed.
        assertTrue(update())
        assertEquals(SITE, EndpointHelper.siteUrl)
        assertEquals(API, EndpointHelper.apiUrl)
        assertEquals("csrftoken", EndpointHelper.csrfTokenName)
        assertEquals(0, EndpointHelper.externalUrlList.size)
        assertFalse(EndpointHelper.enable3rdPartyCookies)
        // within five minutes nothing is fetched
        assertFalse(update())
        // Only the first call reached the server.
        assertEquals(1, server.requestCount)
        // the same config again is no change; a new one is stored whole
        EndpointHelper.lastUpdated = 0
        server.enqueue(MockResponse().setBody("""{"name": "Demo", "api": "$API", "site": "$SITE"}"""))
        // An identical config, fetched again after the reset, reports false.
        assertFalse(update())
        EndpointHelper.lastUpdated = 0
        server.enqueue(MockResponse().setBody("""{"name": "Demo", "api": "$API", "site": "$SITE", "csrf_token_name": "xsrf",
            "external_urls": ["https://maps.example.com/"], "enable_3rd_party_cookies": true}"""))
        assertTrue(update())
        assertEquals("xsrf", EndpointHelper.csrfTokenName)
        assertEquals("https://maps.example.com/", EndpointHelper.externalUrlList.single())
        assertTrue(EndpointHelper.enable3rdPartyCookies)
        // a non-2xx answer and a failed call report false
        EndpointHelper.lastUpdated = 0
        server.enqueue(MockResponse().setResponseCode(404))
        assertFalse(update())
        // a config that can't be read is a failed update too
        server.enqueue(MockResponse().setBody("""{"name": "Demo", "api": "$API"}"""))
        // A body without a site field counts as unreadable.
        assertFalse(update())
        // With the server stopped, the call fails to connect and reports false.
        server.shutdown()
        assertFalse(update())
    }

    @Test
    fun unreachableConfigEndsInDialogWhoseOkCloses() {
        // Every request, including retries, gets a 500.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(500)
        }
        val activity = startMain().get()
        // The dialog comes only after repeated failed fetches, hence the longer 60-second wait.
        awaitMain(60) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { activity.isFinishing }
        // More than one request shows the activity retried before giving up.
        assertTrue(server.requestCount > 1)
    }
}
