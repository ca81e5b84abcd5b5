/*
 * A WebView with JavaScript and file access turned on. It forwards page starts, page finishes,
 * link taps and received titles to one listener of each kind, and each listener is set or cleared
 * through its own setter. The remaining methods pass straight through to the WebView calls for
 * loading, history, stopping, and saving or restoring state.
 */
package com.evretor.htmlviewer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/** The web view of an HtmlWindow: page loads, link taps and page titles go to its listeners. */
@SuppressLint("SetJavaScriptEnabled")
class HtmlView(context: Context) : WebView(context) {

    interface OnPageLoadingListener {
        fun onPageLoading(url: String)
    }

    interface OnPageLoadedListener {
        fun onPageLoaded(url: String)
    }

    interface OnShouldOverrideUrlLoadingListener {
        /** Returns true to keep the view from following the link. */
        fun onShouldOverrideUrlLoading(url: String): Boolean
    }

    interface OnTitleReceivedListener {
        fun onTitleReceived(title: String)
    }

    /**
     * A null field means no one is told. Each setter replaces the previous listener.
     */
    private var pageLoadingListener: OnPageLoadingListener? = null
    private var pageLoadedListener: OnPageLoadedListener? = null
    private var overrideListener: OnShouldOverrideUrlLoadingListener? = null
    private var titleListener: OnTitleReceivedListener? = null

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        // The clients are set once here and read the listener fields on every callback, so the
        // setters take effect whenever they are called after construction.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                pageLoadingListener?.onPageLoading(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                pageLoadedListener?.onPageLoaded(url)
            }

            // With no listener set, the result is false and the view loads the link itself.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                overrideListener?.onShouldOverrideUrlLoading(url) ?: false
        }
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                titleListener?.onTitleReceived(title)
            }
        }
    }

    fun setOnPageLoadingListener(listener: OnPageLoadingListener?) {
        pageLoadingListener = listener
    }

    fun setOnPageLoadedListener(listener: OnPageLoadedListener?) {
        pageLoadedListener = listener
    }

    fun setOnShouldOverrideUrlLoadingListener(listener: OnShouldOverrideUrlLoadingListener?) {
        overrideListener = listener
    }

    fun setOnTitleReceivedListener(listener: OnTitleReceivedListener?) {
        titleListener = listener
    }

    fun loadPage(url: String) = loadUrl(url)

    /**
     * Loads the given markup, resolving relative links against baseUrl. historyUrl is the entry
     * recorded in history.
     */
    fun loadHtml(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)

    fun reloadPage() = reload()

    fun stopPageLoading() = stopLoading()

    fun canNavigateBack() = canGoBack()

    fun canNavigateForward() = canGoForward()

    fun navigateBack() = goBack()

    fun navigateForward() = goForward()

    /**
     * Stores the back and forward list in the bundle so that restoreViewState can bring it back.
     */
    fun saveViewState(bundle: Bundle) {
        saveState(bundle)
    }

    fun restoreViewState(bundle: Bundle) {
        restoreState(bundle)
    }
}
