/*
 * Shows a page of other games in a WebView, passing the short language code and the main
 * background color as query parameters. Links with the market scheme are opened by an app that
 * handles them and are logged as an analytics event with their id parameter. When no such app
 * exists, the WebView loads the matching Play Store web address instead. A progress overlay shown
 * during the first page load reveals the WebView when that load ends. Back presses step through
 * the WebView history before leaving the screen.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.synotor.wmanalytics.WMAnalyticsManager

class CrossPromotionActivity : SuperActivity(), View.OnClickListener {

    /**
     * Set by the first showProgressBar and cleared by the next hide, so only the hide that ends
     * the first load makes the WebView visible.
     */
    private var _firstTimeHide = false
    /**
     * Stays true until the first page starts, so later page loads never show the overlay again.
     */
    private var _firstTime = true

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        setListeners()

        hideProgressBar()

        val webView = findViewById<WebView>(R.id.moreGamesWebView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true


        webView.webViewClient = object: WebViewClient() {

            /**
             * Used for Android < 24
             */
            @SuppressWarnings("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "market") {
                    val id = Uri.parse(url).getQueryParameter("id")
                    WMAnalyticsManager.sendEvent("More Games", "Open", id)
                    // This catch takes any Exception, including a failed cast of the context, and
                    // falls back to the web store.
                    return try {
                        val launch = Intent(Intent.ACTION_VIEW)
                        launch.data = Uri.parse(url)
                        (view.context as Activity).startActivity(launch)
                        true
                    } catch (anfe: Exception) {
                        val playUri = Uri.parse(url)
                        view.loadUrl("https://play.google.com/store/apps/${playUri.host}?${playUri.query}")
                        true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            /**
             * Used for Android >= 24
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // request.url is read only from API 21 on. Below that the uri is null and the
                // default handling runs.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    request.url
                else
                    null

                if (uri != null && uri.scheme == "market") {
                    val id = uri.getQueryParameter("id")
                    WMAnalyticsManager.sendEvent("More Games", "Open", id)
                    return try {
                        val launch = Intent(Intent.ACTION_VIEW)
                        launch.data = uri
                        (view.context as Activity).startActivity(launch)
                        true
                    } catch (anfe: ActivityNotFoundException) {
                        view.loadUrl("https://play.google.com/store/apps/${uri.host}?${uri.query}")
                        true
                    }
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showProgressBar()
                super.onPageStarted(view, url, favicon)
            }


            override fun onPageFinished(view: WebView, url: String) {
                hideProgressBar()
                super.onPageFinished(view, url)
            }
        }

        // Page background color passed as RGB hex without alpha
        val hexColor = String.format("%06X", 0xFFFFFF and ContextCompat.getColor(this, R.color.mainBackgroundBlueColor))
        // For a background color of 0xFF1A2B3C, the mask leaves 0x1A2B3C, which is formatted and
        // sent as color=1A2B3C.
        webView.loadUrl("https://games.example/more-games/?language=${PreferencesManager.getLanguageShort()}&color=$hexColor")
    }

    private fun setListeners() {
        val backImageButton = findViewById<View>(R.id.backImageButton)
        backImageButton.setOnClickListener(this)
    }

    override fun refreshView() {
        (findViewById<View>(R.id.screenTitleTextView) as TextView).text = App.getLocalizedString(R.string.moreGames)
        findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        val id = v.id
        if (id == R.id.backImageButton) {
            doButtonBack()
        }
    }

    /**
     * Goes back one page when the WebView has history, and only otherwise uses the SuperActivity
     * behavior. An exception while checking is swallowed and also leads to that fallback.
     */
    override fun doButtonBack() {
        try {
            val webView = findViewById<WebView>(R.id.moreGamesWebView)
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
                return
            }
        } catch (e: Exception) {
        }

        super.doButtonBack()
    }

    /**
     * Applies the same rule as doButtonBack to the system back key.
     */
    override fun onBackPressed() {
        try {
            val webView = findViewById<WebView>(R.id.moreGamesWebView)
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
                return
            }
        } catch (e: Exception) {
        }

        super.onBackPressed()
    }

    /**
     * Shows the overlay at most once per activity, and only when it is not already visible.
     */
    private fun showProgressBar() {
        val progressBar = findViewById<RelativeLayout>(R.id.progressBar)
        if (progressBar != null && progressBar.visibility != View.VISIBLE && _firstTime) {
            _firstTime = false
            _firstTimeHide = true
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * onCreate calls this before any load, while _firstTimeHide is still false, so that call hides
     * the overlay without revealing the WebView.
     */
    private fun hideProgressBar() {
        val progressBar = findViewById<RelativeLayout>(R.id.progressBar)
        if (progressBar != null && progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
            if (_firstTimeHide) {
                _firstTimeHide = false
                val moreGaemsWebView = findViewById<View>(R.id.moreGamesWebView)
                moreGaemsWebView.visibility = View.VISIBLE
            }
        }
    }

    override val layoutId: Int get() {
        return R.layout.activity_crosspromotion
    }
}
