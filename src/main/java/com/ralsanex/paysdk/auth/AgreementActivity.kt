/*
 * Hosts one WebView that shows an agreement URL passed in Intent extras, along with a title bar, a
 * progress bar, a retryable error state and an open-in-browser button. start() packs the url and
 * title into extras. onCreate rejects any URL AgreementNav refuses, builds the views, creates the
 * WebView and calls load(). While a page loads, NavClient and the chrome client drive the progress
 * bar, title and error state, and they keep navigation on http(s). onNewIntent swaps in a new URL
 * the same way, and onDestroy detaches and destroys the WebView.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 协议页：用系统 WebView 打开协议链接。
 *
 * 提供标题栏、进度条、加载失败状态（可重试）以及用浏览器打开。
 */
class AgreementActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "com.ralsanex.paysdk.AGREEMENT_URL"
        private const val EXTRA_TITLE = "com.ralsanex.paysdk.AGREEMENT_TITLE"

        /**
         * The title goes into the extras as given; an empty title lets the page's own title fill
         * the bar later.
         */
        fun start(context: Context, url: String, title: String) {
            val intent = Intent(context, AgreementActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            // 从 Application Context 拉起时必须补 NEW_TASK，否则系统抛 AndroidRuntimeException。
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var container: FrameLayout
    private lateinit var titleView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var state: View

    /**
     * Null until createWebView succeeds and again after onDestroy, so load and onBackPressed check
     * it first.
     */
    private var web: WebView? = null
    /**
     * Holds the trimmed URL that already passed AgreementNav; the reload and browser buttons both
     * reuse it.
     */
    private var url: String = ""
    // Intent 带了标题时以它为准，不让网页的 <title> 覆盖。
    private var hasTitleFromIntent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which AgreementNav rejects, so the activity
        // finishes.
        url = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
        // 只加载 http(s) 地址，否则直接关闭。
        if (!AgreementNav.staysInPage(url)) {
            SdkLog.w("agreement page refused: url is not http/https")
            finish()
            return
        }
        // The layout is set only after the URL check, so a rejected URL finishes before any
        // lateinit view is assigned.
        setContentView(R.layout.rankpaysdk_activity_agreement)

        container = findViewById(R.id.rankpay_agreement_container)
        titleView = findViewById(R.id.rankpay_agreement_title)
        progress = findViewById(R.id.rankpay_agreement_progress)
        state = findViewById(R.id.rankpay_agreement_state)

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        hasTitleFromIntent = title.isNotEmpty()
        titleView.text = title

        findViewById<View>(R.id.rankpay_agreement_close).setOnClickListener { finish() }
        findViewById<View>(R.id.rankpay_agreement_reload).setOnClickListener { load() }
        findViewById<View>(R.id.rankpay_agreement_external).setOnClickListener { openInBrowser() }

        // When creation fails the error state shows instead; its reload button then reaches load's
        // null branch and shows the state again.
        if (createWebView()) load() else showState("no usable WebView")
    }

    private fun createWebView(): Boolean = try {
        val wv = WebView(this)
        wv.setBackgroundColor(Color.WHITE)
        wv.settings.apply {
            javaScriptEnabled = true
            // 不开新窗口，不访问本地文件/内容，不存数据库。
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = false
            databaseEnabled = false
            disableFormSaving(this)
            // An https page may not load any http subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        wv.webViewClient = NavClient()
        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // When progress reaches 100 the bar is hidden; onPageFinished also hides it, so
                // either signal is enough.
                progress.progress = newProgress
                if (newProgress >= 100) progress.visibility = View.GONE
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                // Applies only when the Intent had no title, e.g. start(ctx, url, "") lets the
                // page's <title> fill the bar; a null or empty page title is ignored.
                if (!hasTitleFromIntent && !title.isNullOrEmpty()) titleView.text = title
            }

            // 协议页不主动弹窗，新窗口一律拦掉。
            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
            ): Boolean = false
        }
        web = wv
        container.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        true
    } catch (t: Throwable) {
        // 部分设备上 WebView 不可用，创建时可能抛出任意异常。
        SdkLog.e("WebView is not available on this device: ${t.message}")
        false
    }

    // 不保存表单数据。
    @Suppress("DEPRECATION")
    private fun disableFormSaving(settings: WebSettings) {
        settings.saveFormData = false
    }

    private fun load() {
        // Clears the error state first so a retry from the reload button starts clean.
        state.visibility = View.GONE
        val w = web
        if (w == null) {
            showState("WebView unavailable"); return
        }
        progress.visibility = View.VISIBLE
        // Reset to 0 so the bar does not show the previous load's value.
        progress.progress = 0
        w.loadUrl(url)
    }

    private fun showState(reason: String?) {
        if (!reason.isNullOrEmpty()) SdkLog.w("agreement page did not load: $reason")
        progress.visibility = View.GONE
        state.visibility = View.VISIBLE
    }

    private fun openInBrowser() {
        try {
            // NEW_TASK opens the browser in its own task; with no browser installed the catch
            // shows a toast instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            SdkLog.w("no browser for the agreement page: ${e.message}")
            Toast.makeText(this, R.string.rankpay_err_no_browser, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        // Walks back through the WebView history first; only on the first page does back close the
        // activity.
        if (w != null && w.canGoBack()) {
            w.goBack()
        } else {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 新地址不是 http(s) 时忽略这个 Intent。
        val newUrl = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
        if (!AgreementNav.staysInPage(newUrl)) return
        // Stored so later getIntent calls see the new extras.
        setIntent(intent)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        hasTitleFromIntent = title.isNotEmpty()
        // An empty new title leaves the old text showing, but because hasTitleFromIntent is now
        // false the page's title can replace it.
        if (hasTitleFromIntent) titleView.text = title
        url = newUrl
        load()
    }

    override fun onDestroy() {
        // Stops loading and detaches from the container before destroy; web is nulled afterwards
        // so nothing touches the destroyed view.
        web?.apply {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        web = null
        super.onDestroy()
    }

    /** 页面内只放行 http(s) 跳转，其他 scheme 一律拦截。 */
    private inner class NavClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself, and true cancels it; both
         * overloads go through swallow so every API level applies the same rule.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            swallow(request.url?.toString())

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String) = swallow(url)

        private fun swallow(target: String?): Boolean {
            if (AgreementNav.staysInPage(target)) return false
            SdkLog.w("navigation blocked inside the agreement page: $target")
            return true
        }

        /**
         * A new page hides any earlier error state and shows the progress bar again.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            state.visibility = View.GONE
            progress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            progress.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError
        ) {
            // Only main-frame failures show the error state; a failed image or script leaves the
            // page visible.
            if (request.isForMainFrame) showState(error.description?.toString())
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView, errorCode: Int, description: String?, failingUrl: String?
        ) {
            // Logs the description, or the failing URL when there is no description.
            showState(description ?: failingUrl)
        }

        // 渲染进程挂掉时接住，关闭本页，避免宿主进程一起被带走。
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            SdkLog.w("WebView renderer went away (crashed=${detail.didCrash()}), closing the agreement page")
            finish()
            return true
        }
    }
}
