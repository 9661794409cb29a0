package com.jallaza.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.jallaza.R

// View binding of layout external_web_view, written out as the binding compiler would make it
class ExternalWebViewBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val webView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ExternalWebViewBinding {
            // Inflated with no parent, so the layout's root params apply only once the activity
            // sets it as content.
            val root = inflater.inflate(R.layout.external_web_view, null, false) as LinearLayout
            // The !! fails at once if either id is missing from the layout.
            return ExternalWebViewBinding(root, root.findViewById<Toolbar>(R.id.toolbar)!!, root.findViewById<WebView>(R.id.webView)!!)
        }
    }
}
