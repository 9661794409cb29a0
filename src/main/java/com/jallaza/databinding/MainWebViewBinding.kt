package com.jallaza.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.jallaza.R

// View binding of layout main_web_view, written out as the binding compiler would make it
class MainWebViewBinding private constructor(val root: WebView, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): MainWebViewBinding {
            val root = inflater.inflate(R.layout.main_web_view, null, false) as WebView
            // The layout's root is itself the web view, so both fields hold the same view.
            return MainWebViewBinding(root, root)
        }
    }
}
