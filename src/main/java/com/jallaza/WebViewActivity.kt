/*
 * Base activity for the app's web-view screens. On creation it asks the Play update service for an
 * immediate update and offers a retry dialog if that flow does not return OK. Subclasses call
 * loadEndpoints, which retries the endpoint fetch on a background thread and reports the outcome
 * on the UI thread. handleRequest then routes each URL using EndpointHelper's siteUrl, apiUrl and
 * externalUrlList: it opens another app, forwards to the main or external web-view activity, or
 * returns the URL for the caller to load.
 */
package com.jallaza

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.jallaza.util.EndpointHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

abstract class WebViewActivity : AppCompatActivity() {
    /**
     * Seconds between failed attempts. With the 8-attempt count below, a total failure reports
     * false after at least 40 seconds of waiting.
     */
    private val ENDPOINT_RETRY_DELAY = 5L
    private val ENDPOINT_RETRY_COUNT = 8

    // Retries the endpoint update until it succeeds or the latch runs out of attempts
    private fun loadEndpointsAttempt(latch: CountDownLatch, completionHandler: (Boolean) -> Unit = {}) {
        // The count reaches zero only after 8 failed attempts, so the next call reports failure.
        if (latch.count <= 0) {
            runOnUiThread { completionHandler(false) }
        } else {
            EndpointHelper.updateEndpoints { success ->
                if (success || EndpointHelper.siteUrl.count() > 0) {
                    runOnUiThread { completionHandler(true) }
                } else {
                    // Nothing else counts this latch down, so await always waits the full delay
                    // and works as a sleep; the countDown after it spends one attempt.
                    latch.await(ENDPOINT_RETRY_DELAY, TimeUnit.SECONDS)
                    latch.countDown()
                    loadEndpointsAttempt(latch, completionHandler)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAndUpdateApp()
    }

    protected fun loadEndpoints(completionHandler: (Boolean) -> Unit = {}) {
        // The handler runs at once on the caller's thread when a site URL is already known, and no
        // refresh happens.
        if (EndpointHelper.siteUrl.count() > 0) {
            completionHandler(true)
        } else {
            // The retries, with their blocking waits, run off the UI thread.
            thread {
                val latch = CountDownLatch(ENDPOINT_RETRY_COUNT)
                loadEndpointsAttempt(latch, completionHandler)
            }
        }
    }

    protected fun showNetworkErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Failed to start. Please check your internet connection, then open the app again. The app will now close.")
        builder.setCancelable(false)
        builder.setPositiveButton("Ok") { _, _ ->
            finish()
        }
        builder.show()
    }

    /**
     * Returns the URL for the calling web view to load itself, or null when another activity was
     * started instead; source is compared with "main" or "external".
     */
    fun handleRequest(url: String, source: String): String? {
        val uri = Uri.parse(url)
        val intent = Intent.parseUri(url, 0)
        // a page's link opens only what a browser may open, not a component that it names
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        // App deep links are mapped onto the site URL
        if (uri.scheme == "comucrooxavier") {
            if (uri.host == "go-to") {
                val sanitizer = UrlQuerySanitizer()
                sanitizer.registerParameter("path", UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal())
                sanitizer.parseUrl(uri.toString())
                val path = sanitizer.getValue("path")
                if (path != null) {
                    return handleRequest(EndpointHelper.siteUrl + path, source)
                }
            }
            return handleRequest(EndpointHelper.siteUrl, source)
        }

        // A browser_fallback_url extra replaces the requested target, and it is checked before any
        // external-app rule.
        if (intent.getStringExtra("browser_fallback_url") != null) {
            return handleRequest(intent.getStringExtra("browser_fallback_url").toString(), source)
        }
        if (EndpointHelper.externalUrlList.count() > 0) {
            EndpointHelper.externalUrlList.forEach { externalUrl ->
                if (url.startsWith(externalUrl) && !url.startsWith(EndpointHelper.siteUrl)) {
                    startActivity(intent)
                    return null
                }
            }
        }

        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).toString()
        } else {
            "image/jpeg"
        }

        // File types on this list are handed to another app rather than loaded.
        if (Constants.EXTERNAL_MIME_TYPES.contains(mimeType)) {
            startActivity(intent)
            return null
        }

        val destination = if (url.startsWith(EndpointHelper.siteUrl) && !url.startsWith(EndpointHelper.apiUrl)) "main" else "external"

        // Only a change of destination starts an activity; otherwise the caller keeps the page.
        return if (destination != source) {
            if (destination == "main") {
                val mainIntent = Intent(this, MainWebViewActivity::class.java)
                // An existing main activity is brought back, and the activities above it are
                // cleared.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mainIntent.putExtra("link", url)
                startActivity(mainIntent)
            } else {
                val externalIntent = Intent(this, ExternalWebViewActivity::class.java)
                externalIntent.putExtra("link", url)
                startActivity(externalIntent)
            }
            null
        } else {
            url
        }
    }

    /**
     * Registered as a field so it exists before the activity starts. Any result other than OK,
     * such as a cancel, shows the retry dialog.
     */
    private val activityResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                showUpdateError()
            }
        }

    private fun checkAndUpdateApp() {
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        appUpdateInfo.addOnSuccessListener { info ->
            val availableUpdate = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val isImmediate = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            // Only immediate updates are started; if the info lookup fails, nothing happens.
            if (isImmediate && availableUpdate) {
                appUpdateManager.startUpdateFlowForResult(info, activityResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
            }
        }
    }

    private fun showUpdateError() {
        AlertDialog.Builder(this)
            .setTitle("Update Failed")
            .setMessage("The update couldn't be completed. Please try again.")
            .setPositiveButton("Retry") { _, _ ->
                checkAndUpdateApp()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
