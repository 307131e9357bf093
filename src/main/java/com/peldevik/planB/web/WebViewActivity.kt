/*
 * Shows a web page inside the app. start puts a title and URL into the intent, and onCreate reads
 * them back under the same keys, sets the title, configures the WebView and loads the URL. A
 * missing extra falls back to an empty string. The progress bar stays visible until a page
 * finishes loading, and onDestroy tears the WebView down.
 */
package com.peldevik.planB.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.widget.ContentLoadingProgressBar
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class WebViewActivity : AbsBaseActivity() {

    private var mWebView: WebView? = null
    private var loadingContentLoadingProgressBar: ContentLoadingProgressBar? = null

    companion object {
        /**
         * The extra keys written here must match the ones onCreate reads, or the screen opens with
         * no title and no page.
         */
        fun start(activity: Activity, title: String, url: String) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_view_title", title)
            intent.putExtra("web_view_url", url)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_inner_web_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(intent?.getStringExtra("web_view_title") ?: "")

        mWebView = findViewById(R.id.webview)
        loadingContentLoadingProgressBar = findViewById(R.id.pb_loading)
        val webSettings: WebSettings? = mWebView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.useWideViewPort = true // 将图片调整到适合webview的大小
        webSettings?.loadWithOverviewMode = true // 缩放到屏幕大小
        webSettings?.allowFileAccess = true
        webSettings?.domStorageEnabled = true
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.loadsImagesAutomatically = true
        webSettings?.defaultTextEncodingName = "utf-8"
        // Loading the URL in the same view and returning true keeps every link navigation inside
        // this WebView instead of handing it to another app.
        mWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs on every page finish, but nothing in this class shows the bar again
                // once it is hidden.
                loadingContentLoadingProgressBar?.hide()
            }
        }
        mWebView?.webChromeClient = object : WebChromeClient() {
        }
        mWebView?.loadUrl(intent?.getStringExtra("web_view_url") ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // An empty page is loaded and the content container is emptied before destroy(), and the
        // field is then nulled so no later code touches the destroyed view.
        mWebView?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        findViewById<ViewGroup>(R.id.layout_content).removeAllViews()
        mWebView?.destroy()
        mWebView = null
    }
}
