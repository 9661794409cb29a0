/*
 * Hosts a web app in a WebView. It first shows a bundled loader page, then the site URL or a link
 * from the launching intent once endpoints load. Pages send requests to the app by logging JSON to
 * the console. The chrome client parses each message and starts a share, a DownloadManager
 * download, the QR scanner activity or a custom tab. Download progress goes back to the page
 * through window.deviceMessage calls. The fileDownloads map, the saved qrScannerUrl and the
 * pending upload callback carry state between these requests and the permission, activity-result
 * and download-complete callbacks that finish them.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.jallaza.databinding.MainWebViewBinding
import com.jallaza.util.EndpointHelper

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Adds the console-message bridge, download tracking and lifecycle handling on top of
 * WebViewActivity, whose loadEndpoints and handleRequest it calls.
 */
class MainWebViewActivity : WebViewActivity() {
    companion object {
        const val TAG = "host_web_view"
        /**
         * Matched in onActivityResult to send the chooser's result to the upload callback stored
         * by onShowFileChooser.
         */
        private const val FILE_CHOOSER_CODE = 1001
    }

    private lateinit var binding: MainWebViewBinding
    /**
     * Wall-clock seconds at the last onPause. Zero means the activity has not been paused yet, so
     * onPostResume skips the reload check on the first resume.
     */
    private var lastFocus: Int = 0
    /**
     * Callback from the WebView's file chooser request. It is held until onActivityResult answers
     * it, then set back to null.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
    /**
     * URL from the latest qrscanner message. It is kept across the camera permission prompt so the
     * scanner can still be opened after a grant, and cleared once the scanner activity is started.
     */
    private var qrScannerUrl: String = ""
    /**
     * Request codes passed to requestPermissions and compared in onRequestPermissionsResult.
     * Camera and notification results take separate branches.
     */
    private val cameraPermissionRequest: Int = 1
    private val filePermissionRequest: Int = 2
    private val notificationPermissionRequest: Int = 3
    /**
     * Maps a DownloadManager id to the path of the URI it downloads. It is used to ignore repeat
     * requests for the same path and as a filename fallback on failure. Entries are removed on
     * cancel or when the completion broadcast for that id arrives.
     */
    private var fileDownloads: HashMap<Long, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(R.style.AppTheme)
        binding = MainWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Sends download completion broadcasts to onDownloadComplete. The matching
        // unregisterReceiver is in onDestroy.
        ContextCompat.registerReceiver(
            this,
            onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        super.onCreate(savedInstanceState)
        // Remote debugging of the page is turned on only when the installed app is marked
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        CookieManager.setAcceptFileSchemeCookies(true)
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        val webSettings: WebSettings = binding.webView.settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.loadsImagesAutomatically = true
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        binding.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        binding.webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        binding.webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        // On a back key-down this calls onBackPressed. The listener returns true for both the down
        // and the up event of the back key, so the WebView does not handle back itself. Other keys
        // return false.
        binding.webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        onBackPressed()
                    }
                }
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        setWebViewClients()

        val sharedPreferences: SharedPreferences =
            application.getSharedPreferences("jallaza", MODE_PRIVATE)
        // On Android 13 and later, the notification prompt is shown only if a push token is
        // stored, the permission is not granted and the is_notification_permission_requested flag
        // is unset. onRequestPermissionsResult sets that flag, so the prompt appears at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (sharedPreferences.getString(
                    "push_token",
                    ""
                ) != "" && ContextCompat.checkSelfPermission(
                    application,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED && !sharedPreferences.getBoolean(
                    "is_notification_permission_requested",
                    false
                )
            ) requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationPermissionRequest
            )
        }

        // Each token emitted here is written into the current page as window.fcmToken. The same
        // prompt check then runs without the stored-token condition, because a token now exists.
        MyFirebaseMessagingService.pushNotificationToken.observe(this) { token ->
            val script = String.format("window.fcmToken = '%s';", token)
            binding.webView.evaluateJavascript(script) { value: String ->
                Log.d(
                    TAG,
                    value
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        application,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED && !sharedPreferences.getBoolean(
                        "is_notification_permission_requested",
                        false
                    )
                ) requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    notificationPermissionRequest
                )
            }
        }

        // The loader page stays visible while endpoints load. On success, third-party cookies
        // follow the EndpointHelper flag, and the site URL is loaded only if the intent carried no
        // link. On failure an error dialog is shown instead.
        binding.webView.loadUrl("file:///android_asset/loader.html")
        loadEndpoints { successful ->
            if (successful) {
                cookieManager.setAcceptThirdPartyCookies(
                    binding.webView,
                    EndpointHelper.enable3rdPartyCookies
                )
                // handleIntent returns true whenever a link was found, even if handleRequest gave
                // null. In that case the loader page stays.
                if (!handleIntent(intent)) binding.webView.loadUrl(EndpointHelper.siteUrl)
            } else {
                showNetworkErrorDialog()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val sharedPreferences: SharedPreferences =
            application.getSharedPreferences("jallaza", MODE_PRIVATE)
        // After a camera grant, the saved QR URL is opened as the "link" extra. After a denial,
        // qrScannerUrl is kept until the next qrscanner message overwrites it.
        if (requestCode == this.cameraPermissionRequest) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                val intent = Intent(this, ExternalWebViewActivity::class.java)
                intent.putExtra("link", this.qrScannerUrl)
                startActivity(intent)
                this.qrScannerUrl = ""
            }
        }
        // The flag is stored whether or not the user granted the permission, so neither prompt
        // path in onCreate asks again.
        if (requestCode == this.notificationPermissionRequest) {
            sharedPreferences.edit()
                .putBoolean("is_notification_permission_requested", true).apply()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * If camera permission is missing, this requests it and lets onRequestPermissionsResult open
     * the scanner. Otherwise it opens the scanner at once. Both paths pass qrScannerUrl and then
     * clear it.
     */
    private fun startQrScanner() {
        val notAllowedPermission =
            ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED
        if (notAllowedPermission) requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            this.cameraPermissionRequest
        ) else {
            val intent = Intent(this, ExternalWebViewActivity::class.java)
            intent.putExtra("link", this.qrScannerUrl)
            startActivity(intent)
            qrScannerUrl = ""
        }
    }

    /**
     * Called for "auth" console messages. The builder uses its defaults, with no toolbar or color
     * settings.
     */
    private fun startOAuth(url: Uri) {
        // open the url in a custom tab
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent: CustomTabsIntent = builder.build()

        customTabsIntent.launchUrl(this, url)
    }

    /**
     * Links delivered to a running activity are routed through handleIntent. The boolean result is
     * ignored, so an intent without a link leaves the current page as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * The data URI is checked after the "link" extra and overrides it. For example, an extra of
     * "a" with data "b" loads "b". An empty extra counts as no link.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        var link: Uri? = null
        val appLink: String? = intent?.getStringExtra("link")
        if (appLink != null && appLink != "") link = appLink.toUri()
        if (intent?.data != null) link = intent.data
        if (link != null) {
            val res: String? = handleRequest(link.toString(), "main")
            if (res != null) binding.webView.loadUrl(res)
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onDownloadComplete)
    }

    private fun setWebViewClients() {
        binding.webView.webChromeClient = object : WebChromeClient() {
            // Every console line is logged, then parsed as ConsoleMessageData. Each type is
            // checked by its own if, so one message runs only the branch for its type. Lines that
            // are not valid JSON for that class throw and are swallowed below, so ordinary page
            // logging passes through.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.w(TAG, String.format("Console message fired, logged: %s", consoleMessage!!.message()))

                // nothing to handle for an "undefined" message
                if (consoleMessage.message() == "undefined") {
                    return super.onConsoleMessage(consoleMessage)
                }
                try {
                    val parsedResponse: ConsoleMessageData = Json.decodeFromString(consoleMessage.message())
                    if (parsedResponse.type == "share") {
                        val shareFromFile = ShareFromFile()
                        // AsyncTask.execute runs runShare off the main thread with the activity,
                        // the link and "share" as arguments.
                        shareFromFile.execute(this@MainWebViewActivity, parsedResponse.url, "share")
                    }
                    if (parsedResponse.type == "download") {
                        val uri = parsedResponse.url.toUri()
                        val filename = uri.lastPathSegment
                        val filepath = uri.path!!
                        // A second download message for a path already in the map is ignored. For
                        // example, two taps on /files/a.pdf enqueue only once until the broadcast
                        // for the first id removes its entry. A URI without a path throws at the
                        // !! above and falls into the catch.
                        if (fileDownloads.containsValue(filepath)) return super.onConsoleMessage(consoleMessage)
                        val request = DownloadManager.Request(uri)
                        request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            filename
                        )
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        val manager: DownloadManager =
                            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        // The id from enqueue is sent to the page as key. The page returns it as
                        // data in downloadCancel and downloadOpen messages.
                        val key = manager.enqueue(request)
                        binding.webView.evaluateJavascript(
                            "window.deviceMessage('downloadBegin', { key: '$key', filename: '$filename' })",
                            null
                        )
                        fileDownloads[key] = filepath
                    }
                    if (parsedResponse.type == "downloadCancel") {
                        // data must be the numeric id. Text such as "abc" throws
                        // NumberFormatException, which the catch below swallows.
                        val key = parsedResponse.data.toLong()
                        val downloadManager =
                            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        downloadManager.remove(key)
                        fileDownloads.remove(key)
                    }
                    if (parsedResponse.type == "downloadOpen") {
                        val key = parsedResponse.data.toLong()
                        val downloadManager =
                            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        // The URI and MIME type are taken from DownloadManager, and read
                        // permission on the URI is granted to the viewer that ACTION_VIEW starts.
                        val fileUri = downloadManager.getUriForDownloadedFile(key)
                        val mimeType = downloadManager.getMimeTypeForDownloadedFile(key)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(fileUri, mimeType)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        this@MainWebViewActivity.startActivity(intent)
                    }
                    if (parsedResponse.type == "qrscanner") {
                        qrScannerUrl = parsedResponse.url
                        startQrScanner()
                    }
                    if (parsedResponse.type == "auth") {
                        startOAuth(parsedResponse.url.toUri())
                    }
                } catch (e: Exception) {
                    // not a device message, ignore it
                } catch (e: NoSuchMethodError) {
                    // not a device message, ignore it
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                val site = EndpointHelper.siteUrl.toUri()
                if (request.origin.scheme == site.scheme && request.origin.authority == site.authority) request.grant(request.resources) else request.deny()
            }

            // Any MIME type is offered through a system chooser, and one picked URI is returned in
            // onActivityResult. Returning true tells the WebView the callback will be answered
            // later.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadMsgCallbackArray = filePathCallback

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")

                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"

                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)

                startActivityForResult(chooserIntent, FILE_CHOOSER_CODE)

                return true
            }

            override fun getDefaultVideoPoster(): Bitmap?
            {
                // If the WebView has no default poster, a blank 50×50 ARGB bitmap is returned in
                // its place.
                if (super.getDefaultVideoPoster() == null)
                {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                }
                return super.getDefaultVideoPoster()
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            // If handleRequest changes the URL, the navigation is consumed and the new URL is
            // loaded, or nothing is loaded when it returns null. An unchanged URL is left to the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val origUrl = request.url.toString()
                val res = handleRequest(request.url.toString(), "main")
                if (origUrl != res) {
                    if (res != null) binding.webView.loadUrl(res)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // The script is injected at every page start, so each new page has
            // window.campusDevice. Its three %s slots are filled in order with the scheme string,
            // the bundle id and the stored push token. sendMessage logs a message only when url,
            // type and version are all set, and that log line is what onConsoleMessage parses.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val sharedPreferences =
                    application.getSharedPreferences("jallaza", MODE_PRIVATE)
                val script = String.format(
                    """window.campusDevice = (function(){ 
    return {
        deviceCapabilities: [
            'camera',
            'telephone',
            'inlineCamera',
            'nativeFileUploading',
            'nativeDownload',
            'nativeShare',
            'qrScanner',
            'touch'
        ],
        hasCapability: function(cap) {
            // TODO add permission checking if necessary?
            return this.deviceCapabilities.includes(cap)
        },
        sendMessage: function(message) {
            try {
                if (message.url && message.type && message.version) {
                    console.log(JSON.stringify(message))
                }
            } catch (e) {
                return false
            }
            return true
        },
        getCustomScheme: function() { 
            return "%s"
        },
        getBundleId: function() {
            return "%s"
        },
        getFcmToken: function() {
            return window.fcmToken;
        }
    }
})()
window.appMessage = window.campusDevice.sendMessage
window.fcmToken = "%s"""",
                    "comucrooxavier",
                    "com.example.campus",
                    sharedPreferences.getString("push_token", "")
                )
                // The script's evaluation result is written to the debug log.
                view.evaluateJavascript(script) { value: String ->
                    Log.d(
                        TAG,
                        value
                    )
                }
            }
        }

    }

    /**
     * Cookies are flushed to storage before the app goes to the background, and the pause time is
     * recorded in seconds.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        lastFocus = (System.currentTimeMillis() / 1000).toInt()
    }

    override fun onPostResume() {
        super.onPostResume()
        // A reload happens only after more than 300 seconds away. For example, a pause at 1000 and
        // a resume at 1301 gives 301 and reloads, while a resume at 1300 does not.
        val timeInSec: Int = ((System.currentTimeMillis() / 1000).toInt()) - lastFocus
        // if timeInSec is greater than 5 min, reload the page
        if (lastFocus > 0 && timeInSec > 300) {
            binding.webView.reload()
        }
    }

    /**
     * With history present, the WebView goes back unless the previous entry is about:blank, in
     * which case the press does nothing. With no history, the activity finishes.
     */
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            if (binding.webView.copyBackForwardList()
                    .getItemAtIndex(binding.webView.copyBackForwardList().currentIndex - 1).url != "about:blank"
            ) binding.webView.goBack()
        } else {
            this.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_CHOOSER_CODE) {
            // A cancelled chooser, or one without a data string, answers the callback with null so
            // the page's file input is released.
            val result = if (resultCode == RESULT_OK) data?.dataString else null

            if (result != null) {
                try
                {
                    val uri = Uri.parse(result)
                    uploadMsgCallbackArray?.onReceiveValue(arrayOf(uri))
                    uploadMsgCallbackArray = null
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }
            else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
            }
        }
    }

    /**
     * For each completion broadcast, this looks up that id's row. A successful status reports
     * downloadComplete with the local file's name. Any other status reports downloadFailed, naming
     * the file from the stored path or the source URI. The cursor is closed and the map entry
     * removed in both cases.
     */
    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                // A missing id extra gives -1. The query then finds no row, so only the cleanup
                // runs.
                val reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                val downloadManager =
                    getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(reference)
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    val downloadStatus =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
                        val uriString =
                            cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        val uri: Uri = uriString.toUri()
                        binding.webView.evaluateJavascript(
                            "window.deviceMessage('downloadComplete', { key: '" + reference + "', filename: '" + uri.lastPathSegment + "', filepath: '" + reference + "' })",
                            null
                        )
                    } else {
                        Log.d(TAG, "File Download Failed")
                        val uri: Uri = Uri.parse(fileDownloads[reference] ?: cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
                        binding.webView.evaluateJavascript(
                            "window.deviceMessage('downloadFailed', { key: '" + reference + "', filename: '" + uri.lastPathSegment + "' })",
                            null
                        )
                    }
                }
                cursor.close()
                fileDownloads.remove(reference)
            }
        }
    }

    /**
     * Runs a share from a background thread. It expects the activity first and the link second.
     */
    @Suppress("DEPRECATION")
    class ShareFromFile : AsyncTask<Any, Void, Any>() {

        @Deprecated("Deprecated in Java")
        public override fun doInBackground(vararg params: Any): Any {
            runShare(*params)
            return Unit
        }

        /**
         * Opens a chooser for sending the link as plain text, with an extra first option that
         * views the link. A link equal to the text "null" starts nothing.
         */
        protected fun runShare(vararg opts: Any?) {
            val activity = opts[0] as Activity
            val link = opts[1] as String
            val appShareIntent = Intent()
            appShareIntent.action = Intent.ACTION_VIEW
            appShareIntent.data = link.toUri()
            if (link != "null") {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(Intent.EXTRA_TEXT, link)
                shareIntent.type = "text/plain"
                val result = Intent.createChooser(shareIntent, null)
                result.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(appShareIntent))
                activity.startActivity(result)
            }
        }
    }
}
