/*
 * Exercises ExternalWebViewActivity under Robolectric, with each test starting a fresh activity
 * from an Intent whose "link" extra holds the page to open. The config is set before every test,
 * so the activity never fetches it, and SITE is the address it hands back to the main activity.
 * Toolbar items are fired through the MenuBuilder, web view client and chrome client callbacks are
 * called by hand, and any activity the app starts is read from the shadow application's queue. The
 * shared helpers webView, follow, chooseFile and CameraRequest drive the same callbacks as in the
 * main web view tests.
 */
package com.jallaza

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// The external web view, started with a link as the app starts it
@RunWith(RobolectricTestRunner::class)
class ExternalWebViewTest {
    /**
     * The test application, whose shadow records every activity started from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://elsewhere.example.net/page"

    /**
     * Sets API and SITE and marks the config as fresh, so no test waits on a network call.
     */
    @Before
    fun config() = configure()

    /**
     * Runs create, start and resume with the given link; an empty string is passed to check that
     * the activity closes itself.
     */
    private fun open(link: String = this.link): ExternalWebViewActivity {
        val intent = Intent(app, ExternalWebViewActivity::class.java).putExtra("link", link)
        return Robolectric.buildActivity(ExternalWebViewActivity::class.java, intent).setup().get()
    }

    /**
     * The real Toolbar view, unlike the webView helper, which returns the shadow that records
     * loads and history.
     */
    private val ExternalWebViewActivity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
    private val ExternalWebViewActivity.view get() = findViewById<WebView>(R.id.webView)!!

    /**
     * Fires every item whose title equals the text; an unknown title fires nothing, so a renamed
     * item shows up only in the asserts that follow.
     */
    private fun ExternalWebViewActivity.menu(title: String) {
        val menu = toolbar.menu as MenuBuilder
        (0 until menu.size()).map { menu.getItem(it) }.filter { it.title == title }
            .forEach { menu.performItemAction(it, 0) }
    }

    @Test
    fun loadsItsLinkAndShowsItThenThePageTitle() {
        val activity = open()
        assertEquals(link, activity.webView.lastLoadedUrl)
        assertEquals(link, activity.toolbar.title)
        activity.view.loadUrl("$link/2") // Robolectric's web view takes a page's title from its URL
        // At progress 40 the title stays on the link; at 60 it becomes the page's title, so the
        // toolbar takes the page title only once progress has passed a point between 40 and 60.
        activity.webView.webChromeClient.onProgressChanged(activity.view, 40)
        assertEquals(link, activity.toolbar.title)
        activity.webView.webChromeClient.onProgressChanged(activity.view, 60)
        assertEquals("$link/2", activity.toolbar.title)
    }

    @Test
    fun emptyLinkAndBackArrowClose() {
        // An empty link finishes the activity during setup, before any page loads.
        assertTrue(open("").isFinishing)

        val activity = open()
        assertEquals("Back to Jallaza", activity.toolbar.navigationContentDescription)
        val found = ArrayList<View>()
        activity.toolbar.findViewsWithText(found, "Back to Jallaza", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // single() fails unless exactly one view carries that content description, which also
        // checks the arrow's label.
        found.single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuSharesAndCopiesTheLink() {
        val activity = open()
        activity.menu("Share")
        // The chooser is not started within the menu call, so the main looper is run until one is
        // queued.
        awaitMain { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent under EXTRA_INTENT, and the shared text is the link
        // the activity was opened with.
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        activity.menu("Copy link")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The copied link is the first item of the primary clip, and the toast is shown at once.
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backKeyGoesBackAndClosesAtTheFirstPageOrBeforeABlankOne() {
        val activity = open()
        activity.webView.pushEntryToHistory(link)
        activity.webView.pushEntryToHistory(link + "/2")
        // With two entries in history, back calls goBack exactly once and leaves the activity
        // open.
        activity.onBackPressed()
        assertEquals(1, activity.webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        // other keys go on to the page
        assertFalse(activity.pressKey(KeyEvent.KEYCODE_A))

        // Once the web view has no history to go back to, back closes the activity.
        activity.webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = open()
        other.webView.pushEntryToHistory("about:blank")
        other.webView.pushEntryToHistory(link)
        // When the entry before the current page is about:blank, back skips goBack altogether and
        // closes the activity instead.
        other.onBackPressed()
        assertEquals(0, other.webView.goBackInvocations)
        assertTrue(other.isFinishing)
    }

    @Test
    fun permissionRequestsAskAllowOrDeny() {
        val activity = open()
        // Answers one dialog per pass, the positive button granting and the negative one denying;
        // each pass makes a new request, so the first answer cannot carry over.
        for ((button, answer) in listOf(AlertDialog.BUTTON_POSITIVE to "granted", AlertDialog.BUTTON_NEGATIVE to "denied")) {
            val request = CameraRequest()
            activity.webView.webChromeClient.onPermissionRequest(request)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            // The answer reaches the request only after the main looper runs.
            awaitMain { request.answer != null }
            assertEquals(answer, request.answer)
        }
    }

    @Test
    fun uploadsLinksAndReferer() {
        val activity = open()
        val chosen = Uri.parse("content://media/external/images/2")
        // A result of OK with one Uri gives the page an array of that Uri; a cancelled result
        // gives it null.
        assertEquals(chosen, activity.chooseFile(chosen)!!.single())
        assertNull(activity.chooseFile(null, Activity.RESULT_CANCELED))

        // A link elsewhere stays in this web view (false), while a site link is handed to the main
        // activity (true).
        assertFalse(activity.follow("https://elsewhere.example.net/other"))
        assertTrue(activity.follow(SITE + "courses/7"))
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainWebViewActivity::class.java.name, main.component!!.className)
        assertEquals(SITE + "courses/7", main.getStringExtra("link"))
        // FLAG_ACTIVITY_CLEAR_TOP makes the main activity come back to the top instead of being
        // stacked anew.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // The finished page's URL is recorded first, so the next intercepted request can carry it.
        activity.webView.webViewClient.onPageFinished(activity.view, link)
        val next = request(link + "/image.png")
        activity.webView.webViewClient.shouldInterceptRequest(activity.view, next)
        // The intercepted request's Referer header is set in place to the last finished page.
        assertEquals(link, next.requestHeaders["Referer"])
    }
}
