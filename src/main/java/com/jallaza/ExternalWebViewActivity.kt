/*
 * Shows an external link in an embedded WebView with a toolbar that can share or copy that link,
 * and closes itself when the link is blank or when going back would reach a blank page. onCreate
 * reads the "link" extra, wires the toolbar, sets up cookies and WebView settings, installs the
 * clients, and loads the page only after loadEndpoints reports success. The chrome client and
 * onActivityResult share uploadMsgCallbackArray: a file chooser request stores the page's
 * callback, and the activity result answers it and clears it. The view client and onPageFinished
 * share lastRequest, which becomes the Referer header of later requests.
 */
package com.jallaza

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.jallaza.databinding.ExternalWebViewBinding
import com.jallaza.util.EndpointHelper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class ExternalWebViewActivity : WebViewActivity() {
    private lateinit var binding: ExternalWebViewBinding
    /**
     * Pending file chooser callback from the page. It is held from onShowFileChooser until
     * onActivityResult, then set to null so each callback gets a single reply.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        binding = ExternalWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The "link" extra is required: a missing extra throws here, while a blank one makes the
        // activity finish once endpoints have loaded.
        val link: String = intent.getStringExtra("link")!!
        binding.toolbar.title = link
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        binding.toolbar.navigationContentDescription = "Back to " + baseContext.getString(application.applicationInfo.labelRes)
        // Items are matched by titleCondensed, not by id. Share passes the mode "share", so
        // ShareFromFile sends the link as text instead of downloading it. Returning false leaves
        // the click unconsumed.
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.titleCondensed == "share_action"){
                ShareFromFile().execute(this, link, "share")
            }
            if (item.titleCondensed == "copy_action") {
                //get clipboard manager object
                val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", link)
                //set the clipboard primary clip
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_LONG).show()
            }
            false
        }

        super.onCreate(savedInstanceState)

        // File-scheme cookies are switched on before CookieManager.getInstance() is first called,
        // because this static setting must be set before the cookie store is created.
        CookieManager.setAcceptFileSchemeCookies(true)
        val cookieManager = CookieManager.getInstance()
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
        // Pages loaded from file URLs may not read other file URLs or other origins, even though
        // file access as a whole is on.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        binding.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        binding.webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        binding.webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

        // The back key is consumed on both down and up events, but only ACTION_DOWN acts on it, so
        // one press calls onBackPressed once.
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

        // Loading waits for the endpoint callback. On success, the third-party cookie policy from
        // EndpointHelper is applied to this WebView and the link is loaded, or the activity
        // finishes if the link is blank. On failure, a network error dialog is shown and nothing
        // is loaded.
        loadEndpoints { loaded ->
            if (loaded) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptThirdPartyCookies(binding.webView, EndpointHelper.enable3rdPartyCookies)

                if (link.isNotBlank()) {
                    binding.webView.loadUrl(link)
                } else {
                    finish()
                }
            } else {
                showNetworkErrorDialog()
            }
        }
    }

    /**
     * URL of the last page that finished loading. It starts empty and is sent as the Referer on
     * intercepted requests.
     */
    private var lastRequest = ""
    private fun setWebViewClients(){
        binding.webView.webChromeClient = object : WebChromeClient() {
            // Stores the page's callback and opens a system chooser for any openable file type;
            // the chosen file reaches the page through onActivityResult. Returning true tells the
            // WebView that the request is handled and its callback will be answered.
            @SuppressLint("WrongConstant")
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                uploadMsgCallbackArray = filePathCallback
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)
                startActivityForResult(chooserIntent, FILE_CHOOSER_CODE)
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.w(TAG, String.format("Console message fired, logged: %s", consoleMessage.message()))
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The toolbar shows the link until loading passes 50 percent, then switches to the
                // page title. For example, progress 30 keeps the link, while 60 and 100 show the
                // title.
                if (newProgress > 50){
                    binding.toolbar.title = view?.title
                }
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // Falls back to a blank 50x50 bitmap when the WebView offers no default poster, so
                // video elements always get a poster.
                return if (super.getDefaultVideoPoster() == null) {
                    Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                } else {
                    super.getDefaultVideoPoster()
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Asks the user before granting the page's requested resources. Allow grants all
                // of them, while Deny or dismissing the dialog denies them, so the request is
                // always answered.
                AlertDialog.Builder(this@ExternalWebViewActivity)
                    .setMessage(request.origin.toString() + " wants to use: " + request.resources.joinToString())
                    .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
                    .setNegativeButton("Deny") { _, _ -> request.deny() }
                    .setOnCancelListener { request.deny() }
                    .show()
            }
        }
        binding.webView.webViewClient = object : WebViewClient() {
            // Every navigation goes through handleRequest with the mode "external". If the URL
            // comes back unchanged, the WebView loads it normally. If it changed, the new URL is
            // loaded and true cancels the original navigation. A null result cancels the
            // navigation without loading anything.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val prevUrl = request.url.toString()
                val url = handleRequest(request.url.toString(), "external")

                if (prevUrl == url) {
                    return super.shouldOverrideUrlLoading(view, request)
                } else {
                    if(url != null) {
                        binding.webView.loadUrl(url)
                    }
                    return true
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Adds the URL of the last finished page as the Referer in the request's header
                // map, then hands the request to default handling.
                request?.requestHeaders?.put("Referer", lastRequest)
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Set only after loading completes, so requests made while a page is still loading
                // carry the previous page's URL.
                lastRequest = url
            }
        }
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            // canGoBack guarantees that an earlier entry exists, so idx is at least 0. For
            // example, with history [about:blank, A] and current index 1, idx is 0; that entry is
            // about:blank, so the activity finishes.
            val idx = binding.webView.copyBackForwardList().currentIndex - 1
            // close the activity instead of going back to a blank page
            if (binding.webView.copyBackForwardList().getItemAtIndex(idx).url == "about:blank") {
                finish()
            } else {
                binding.webView.goBack()
            }
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_CODE) {
            // A cancelled chooser counts as no data, so the page's callback receives null and the
            // upload request ends.
            val dataString = if (resultCode == RESULT_OK) intent?.dataString else null
            if (dataString != null) {
                try {

                    // The picked file is passed on as a one-element array, so only a single
                    // selection reaches the page.
                    val uri = Uri.parse(dataString)
                    if (uploadMsgCallbackArray != null) {
                        uploadMsgCallbackArray!!.onReceiveValue(arrayOf(uri))
                    }
                    uploadMsgCallbackArray = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
            }
        }
    }

    /**
     * Expects opts to hold an activity, a link and an optional mode string. Only the mode
     * "download" fetches the file; any other mode, or none, shares the link as text.
     */
    class ShareFromFile : AsyncTask<Any?, Any?, Unit>() {
        override fun doInBackground(vararg opts: Any?) {
            val activity = opts[0] as Activity
            val link = opts[1] as String
            val save = opts.size > 2 && opts[2] as String == "download"

            var shareIntent = Intent()
            shareIntent.action = Intent.ACTION_VIEW
            shareIntent.data = link.toUri()
            // Nothing is shared when the link is the literal text "null".
            if(link != "null") {
                if (save) {
                    // Download mode reads the whole response into memory and saves it in the app's
                    // external files directory under a name guessed from the URL and content type.
                    // It then shares the file through a FileProvider URI whose authority is the
                    // package name plus ".provider", and the read grant lets the receiving app
                    // open it.
                    val url = URL(link)
                    val urlcon = url.openConnection()
                    val type: String? = urlcon.contentType
                    val inputStream = urlcon.getInputStream()
                    val buffer: ByteArray = inputStream.readBytes()

                    val file = File(
                        String.format(
                            "%s" + File.separator + "%s",
                            activity.getExternalFilesDir(null),
                            URLUtil.guessFileName(link, null, type)
                        )
                    )
                    try {
                        file.createNewFile()
                        val fileOutput = FileOutputStream(file)
                        fileOutput.write(buffer)
                        fileOutput.close()
                        file.deleteOnExit()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    val path = FileProvider.getUriForFile(activity, String.format("%s%s", activity.applicationContext.packageName, ".provider"), file)

                    shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, path)
                    shareIntent.type = type
                }else{
                    shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, link)
                    shareIntent.type = "text/plain"
                }
                // The chooser also offers an extra option that opens the link in an app able to
                // view it.
                val chooserIntent = Intent.createChooser(shareIntent, null)
                val webIntent = Intent()
                webIntent.action = Intent.ACTION_VIEW
                webIntent.data = link.toUri()
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(webIntent))
                activity.startActivity(chooserIntent)
            }
        }
    }
    companion object {
        const val TAG = "external_web_view"

        // This number can be arbitrary and should be unique for your request
        private const val FILE_CHOOSER_CODE = 1001
    }
}
