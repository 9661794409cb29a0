/*
 * Drives MainWebViewActivity the way its page and its user would. Page messages arrive as JSON
 * strings through onConsoleMessage, links come through shouldOverrideUrlLoading, and keys come
 * through the web view's key listener. The app's answers are read from the shadow application's
 * queue of started activities and from the web view's last evaluated JavaScript. Before each test
 * the config is set with one external URL, the activity is started, and the main looper runs until
 * SITE has loaded. Downloads are followed through Robolectric's DownloadManager shadow, with the
 * completion broadcast sent by hand.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.MimeTypeMap
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

// The main web view driven as the page and the user do
@RunWith(RobolectricTestRunner::class)
class MainWebViewTest {
    /**
     * The test application, whose shadow queues every activity started from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainWebViewActivity

    @Before
    fun start() {
        // Adds the maps address as the one configured external URL, so routing can send it to
        // another app.
        configure(externalUrls = arrayOf("https://maps.example.com/"))
        activity = startMain().get()
        // The first load is posted to the main looper, so the test waits for it before anything is
        // sent.
        awaitMain { activity.webView.lastLoadedUrl == SITE }
    }

    /**
     * Takes the next started activity off the queue and returns null when there is none, so each
     * call sees only what came after the previous one.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Builds a version 1 message with the url, data and type fields. The values are put into the
     * JSON unescaped, so they must contain no quote or backslash.
     */
    private fun send(type: String, url: String = SITE + "files/report.pdf", data: String = "") {
        val json = """{"url": "$url", "data": "$data", "type": "$type", "version": 1}"""
        activity.webView.webChromeClient.onConsoleMessage(ConsoleMessage(json, SITE, 1, ConsoleMessage.MessageLevel.LOG))
    }

    // The key of the download the page was last told about
    private fun downloadKey() = activity.webView.lastEvaluatedJavascript.substringAfter("key: '").substringBefore("'").toLong()

    // DownloadManager ends the download and broadcasts it, as Android does
    private fun finishDownload(key: Long, status: Int) {
        // Sets the download's status on its shadow request, then broadcasts completion with its id
        // and runs the looper so the app's receiver handles it.
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(key)).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sitePagesStayAndOthersOpenInTheExternalWebView() {
        // A site page returns false, so the main web view loads it itself.
        assertFalse(activity.follow(SITE + "courses"))
        assertTrue(activity.follow("https://elsewhere.example.net/page"))
        val external = started()!!
        assertEquals(ExternalWebViewActivity::class.java.name, external.component!!.className)
        // The other address is passed as the "link" extra of the external web view.
        assertEquals("https://elsewhere.example.net/page", external.getStringExtra("link"))
    }

    @Test
    fun routingRules() {
        // app links are mapped onto the site
        assertTrue(activity.follow("comucrooxavier://go-to?path=courses/7"))
        assertEquals(SITE + "courses/7", activity.webView.lastLoadedUrl)
        assertTrue(activity.follow("comucrooxavier://home"))
        assertEquals(SITE, activity.webView.lastLoadedUrl)
        // an intent: URL goes to its fallback
        assertTrue(activity.follow("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fother.example.net%2Fapp;end"))
        // The started activity gets the percent-decoded browser_fallback_url as its link.
        assertEquals("https://other.example.net/app", started()!!.getStringExtra("link"))
        // a configured external URL and an external MIME type go to another app
        assertTrue(activity.follow("https://maps.example.com/place/1"))
        // The configured prefix matches, and the URL is handed on as the intent's data.
        assertEquals(Uri.parse("https://maps.example.com/place/1"), started()!!.data)
        // Registers pdf as application/pdf, a type listed in EXTERNAL_MIME_TYPES, so the site PDF
        // is opened with ACTION_VIEW rather than loaded.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        assertTrue(activity.follow(SITE + "files/report.pdf"))
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        // an intent: URL from a page opens only what a browser may, not the component it names
        assertTrue(activity.follow("intent://x/doc.pdf#Intent;component=com.other/.Inside;end"))
        // The parsed intent has its component removed and CATEGORY_BROWSABLE added.
        started()!!.let { assertNull(it.component); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }
        // the api lies under the site but is not shown in the main web view
        assertTrue(activity.follow(API + "export"))
        // The API prefix is tested before the site prefix, so SITE + "api/export" opens in the
        // external web view.
        assertEquals(ExternalWebViewActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun everyPageStartInjectsTheBridgeWithThePushToken() {
        // commit writes the token synchronously, so the next page start reads it.
        app.getSharedPreferences("jallaza", Context.MODE_PRIVATE).edit().putString("push_token", "tok-1").commit()
        // Calls the view client directly, as a new page starting would.
        activity.webView.webViewClient.onPageStarted(activity.findViewById(R.id.webView), SITE, null)
        val script = activity.webView.lastEvaluatedJavascript
        // The script defines window.campusDevice, with sendMessage for page messages, followed by
        // the stored token set as window.fcmToken in double quotes.
        assertTrue(script.startsWith("window.campusDevice = "))
        assertTrue(script.contains("sendMessage: function(message)"))
        // the scheme the page is given is the one the app's links are routed by
        assertTrue(script.contains("return \"comucrooxavier\""))
        assertTrue(script.endsWith("window.fcmToken = \"tok-1\""))
    }

    @Test
    fun shareOpensAChooserWithTheLink() {
        // A share message shares its url field.
        send("share", SITE + "courses/7")
        awaitMain { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(SITE + "courses/7", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    // Robolectric's DownloadManager keeps no media type; this one answers it as the real one would
    @Implements(DownloadManager::class)
    class DownloadsWithTypes : ShadowDownloadManager() {
        /**
         * Answers application/pdf for any download id.
         */
        @Implementation
        fun getMimeTypeForDownloadedFile(id: Long): String = "application/pdf"
    }

    @Test
    @Config(shadows = [DownloadsWithTypes::class])
    fun downloadsAreQueuedOncePerPathThenCancelledOrOpened() {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        send("download")
        // One download is queued, and the page is told its key and the file name taken from the
        // URL's last segment.
        assertEquals(1, downloads.requestCount)
        val key = downloadKey()
        assertEquals("window.deviceMessage('downloadBegin', { key: '$key', filename: 'report.pdf' })", activity.webView.lastEvaluatedJavascript)
        send("download")
        // A second request for the same path is not queued while the first is still listed.
        assertEquals(1, downloads.requestCount)

        // Marks the download successful, so downloadOpen can open it.
        shadowOf(downloads.getRequest(key)).status = DownloadManager.STATUS_SUCCESSFUL
        send("downloadOpen", data = "$key")
        val view = started()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is opened as a content URI built from the key, with the type reported by
        // DownloadManager and read permission granted to the receiver.
        assertEquals(Uri.parse("content://downloads/all_downloads/$key"), view.data)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        send("downloadCancel", data = "$key")
        // Cancelling removes the request, after which the same path can be queued again.
        assertEquals(0, downloads.requestCount)
        send("download")
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun finishedDownloadsAreReportedToThePage() {
        send("download")
        val key = downloadKey()
        finishDownload(key, DownloadManager.STATUS_SUCCESSFUL)
        // A successful download is reported as downloadComplete with its key and file name.
        assertTrue(activity.webView.lastEvaluatedJavascript.startsWith("window.deviceMessage('downloadComplete', { key: '$key', filename: 'report.pdf'"))

        send("download", SITE + "files/other.pdf")
        val failed = downloadKey()
        finishDownload(failed, DownloadManager.STATUS_FAILED)
        // A failed download is reported as downloadFailed with the same key and file name.
        assertEquals("window.deviceMessage('downloadFailed', { key: '$failed', filename: 'other.pdf' })", activity.webView.lastEvaluatedJavascript)

        // begun before the activity was recreated, so not in its list
        val earlier = app.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse(SITE + "files/old.pdf")))
        // A download the activity does not list is still reported, with the file name taken from
        // DownloadManager's URI for that id.
        finishDownload(earlier, DownloadManager.STATUS_FAILED)
        assertEquals("window.deviceMessage('downloadFailed', { key: '$earlier', filename: 'old.pdf' })", activity.webView.lastEvaluatedJavascript)
    }

    @Test
    fun qrScannerAsksForTheCameraThenOpensTheUrl() {
        send("qrscanner", SITE + "scan")
        val asked = shadowOf(activity).lastRequestedPermission
        // Without camera permission, the scanner URL waits while the camera is requested.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0])
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started()!!.action)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Once permission is granted, the result callback opens the waiting URL.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(SITE + "scan", started()!!.getStringExtra("link"))

        // granted already: opened at once
        send("qrscanner", SITE + "scan/2")
        // With permission already held, no request is made and the URL opens at once.
        assertEquals(SITE + "scan/2", started()!!.getStringExtra("link"))
    }

    @Test
    fun authOpensACustomTabAndOtherMessagesAreIgnored() {
        send("auth", "https://login.example.com/sso")
        val tab = started()!!
        assertEquals(Uri.parse("https://login.example.com/sso"), tab.data)
        // The session extra shows that the URL was opened as a Custom Tab, not as a plain view
        // intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        val before = activity.webView.lastEvaluatedJavascript
        // "undefined" and text that is not JSON are both dropped before any type is read.
        for (message in listOf("undefined", "not json {")) {
            activity.webView.webChromeClient.onConsoleMessage(ConsoleMessage(message, SITE, 1, ConsoleMessage.MessageLevel.LOG))
        }
        assertNull(started())
        assertEquals(before, activity.webView.lastEvaluatedJavascript)
    }

    @Test
    fun fileUploadAndPermissionRequestsAreAnswered() {
        val chosen = Uri.parse("content://media/external/images/1")
        assertEquals(chosen, activity.chooseFile(chosen)!!.single())
        assertNull(activity.chooseFile(null, Activity.RESULT_CANCELED))

        val request = CameraRequest()
        activity.webView.webChromeClient.onPermissionRequest(request)
        // A camera request from the site's origin is granted at once, without a dialog.
        assertEquals("granted", request.answer)
        val other = CameraRequest("https://elsewhere.example.net/")
        activity.webView.webChromeClient.onPermissionRequest(other)
        // A request from any other origin is denied.
        assertEquals("denied", other.answer)
    }

    @Test
    fun backKeyGoesBackButNotOntoABlankPageAndClosesAtTheFirst() {
        activity.webView.pushEntryToHistory(SITE)
        activity.webView.pushEntryToHistory(SITE + "a")
        // Two entries, so back calls goBack once.
        activity.onBackPressed()
        assertEquals(1, activity.webView.goBackInvocations)

        activity.webView.pushEntryToHistory("about:blank")
        activity.webView.pushEntryToHistory(SITE + "b")
        // With about:blank before the current page, the back key is still consumed (true) but
        // goBack is not called again and the activity stays open.
        assertTrue(activity.pressKey(KeyEvent.KEYCODE_BACK))
        assertEquals(1, activity.webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        // other keys go on to the page
        assertFalse(activity.pressKey(KeyEvent.KEYCODE_A))

        // With no history left, back closes the activity.
        activity.webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksArrivingWhileOpenAreRoutedAndALongAbsenceReloads() {
        val controller = startMain()
        awaitMain { controller.get().webView.lastLoadedUrl == SITE }
        // A link delivered to the running activity is loaded in its web view.
        controller.newIntent(Intent().putExtra("link", SITE + "news/3"))
        assertEquals(SITE + "news/3", controller.get().webView.lastLoadedUrl)

        controller.pause()
        // six minutes away: the app reads the wall clock, which Robolectric does not move
        val lastFocus = MainWebViewActivity::class.java.getDeclaredField("lastFocus").apply { isAccessible = true }
        lastFocus.setInt(controller.get(), lastFocus.getInt(controller.get()) - 360)
        controller.resume()
        // After that gap, resuming reloads the page exactly once.
        assertEquals(1, controller.get().webView.reloadInvocations)
    }
}
