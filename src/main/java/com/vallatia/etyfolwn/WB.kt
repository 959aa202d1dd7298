package com.vallatia.etyfolwn

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class WB : Activity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.wb)
        webView = findViewById(R.id.wb)
        webView.settings.domStorageEnabled = true
        webView.setInitialScale(1)
        webView.settings.setAppCacheEnabled(true)
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.loadsImagesAutomatically = true
        webView.isSoundEffectsEnabled = true
        webView.setBackgroundColor(Color.BLACK)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        CookieManager.getInstance().apply {
            setAcceptThirdPartyCookies(webView, true)
            flush()
        }
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.settings.safeBrowsingEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = false

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                getSharedPreferences("SHARED", Context.MODE_PRIVATE).edit().putString("URLTwo", url).apply()
                findViewById<View>(R.id.progress_bar).visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }
        if (getSharedPreferences("SHARED", Context.MODE_PRIVATE).getString("URLTwo", null) == null)
            webView.loadUrl(getSharedPreferences("SHARED", Context.MODE_PRIVATE).getString("url", null).toString())
        else
            webView.loadUrl(getSharedPreferences("SHARED", Context.MODE_PRIVATE).getString("URLTwo", null))
    }

    override fun onBackPressed() {

        if (webView.canGoBack())
            webView.goBack()
        else {
            super.onBackPressed()
            finishAffinity()
        }
    }
}
