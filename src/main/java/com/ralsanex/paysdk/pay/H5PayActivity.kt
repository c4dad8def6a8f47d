/*
 * Shows a payment web page in a WebView and opens the same link in the system browser when it
 * cannot. The static start method puts the link and referer into the launch intent. onCreate
 * checks them through H5LaunchPlan, builds the WebView, and load arms a timeout before loadUrl
 * runs. CashierClient watches the page: it re-issues main-frame navigations with the header, hands
 * pay-scheme links to another app, and switches between the loading and state views. The pending
 * timeout runnable is shared state, and page finish, errors, a fresh load and onDestroy each clear
 * it.
 */
package com.ralsanex.paysdk.pay

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.RuntimeFlags
import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * The in-app cashier page. The page is loaded in a WebView, and every load
 * this screen starts itself carries the `Referer` the caller handed over.
 *
 * Every path that cannot give the customer a live page ends in the system
 * browser instead: a referer that is not usable, a WebView the device cannot
 * build, or a renderer that dies.
 */
class H5PayActivity : AppCompatActivity() {

  /**
   * Stays null when createWebView fails, and is set back to null in onDestroy. This is why load
   * and onBackPressed read it into a local and check it.
   */
  private var web: WebView? = null
  private lateinit var container: FrameLayout
  private lateinit var progress: ProgressBar
  /**
   * The loading overlay and the state screen are toggled as a pair. The state screen holds the
   * reload and open-externally buttons wired in onCreate.
   */
  private lateinit var loading: View
  private lateinit var state: View
  /**
   * Also used by openInBrowser, so the browser fallback opens the link currently shown.
   * onNewIntent replaces it.
   */
  private var url = ""
  private var referer = ""
  /**
   * The runnable returned by Main.postDelayed while a load is pending, or null when none is
   * pending.
   */
  private var timeoutTask: Runnable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra becomes an empty string, and the isHttpUrl check below then turns it down.
    url = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
    referer = intent.getStringExtra(EXTRA_REFERER).orEmpty().trim()

    // An unusable link just closes the screen, because there is nothing a browser could open.
    if (!H5LaunchPlan.isHttpUrl(url, RuntimeFlags.allowHttp)) {
      SdkLog.w("h5 cashier page refused: the link is not usable")
      finish()
      return
    }
    // Without a usable Referer the page is not opened inside the app; the
    // link is handed to the system browser instead.
    if (!H5LaunchPlan.isRefererReady(referer)) {
      SdkLog.w("h5 cashier page refused: no usable referer, opening the link externally")
      fallbackToBrowser()
      return
    }

    // The layout is inflated only after both checks pass. On the early-exit paths the lateinit
    // views stay unset, and nothing on those paths reads them.
    setContentView(R.layout.rankpaysdk_activity_h5pay)
    container = findViewById(R.id.rankpay_h5pay_container)
    progress = findViewById(R.id.rankpay_h5pay_progress)
    loading = findViewById(R.id.rankpay_h5pay_loading)
    state = findViewById(R.id.rankpay_h5pay_state)

    findViewById<View>(R.id.rankpay_h5pay_close).setOnClickListener { finish() }
    findViewById<View>(R.id.rankpay_h5pay_reload).setOnClickListener { load() }
    findViewById<View>(R.id.rankpay_h5pay_external).setOnClickListener { openInBrowser() }

    if (createWebView()) {
      load()
    } else {
      fallbackToBrowser()
    }
  }

  /** @return true when a WebView that can be shown came up. */
  private fun createWebView(): Boolean {
    // Any throwable from building or configuring the WebView counts as a failure. onCreate then
    // falls back to the browser.
    return try {
      val webView = WebView(this)
      webView.setBackgroundColor(Color.WHITE)
      with(webView.settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        setSupportMultipleWindows(false)
        javaScriptCanOpenWindowsAutomatically = false
        allowFileAccess = false
        allowContentAccess = false
        databaseEnabled = false
        // HTTP subresources requested by an HTTPS page are blocked.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Strip only the "; wv" WebView token from the default user agent.
        userAgentString = userAgentString.replace("; wv", "")
      }
      webView.webViewClient = CashierClient()
      webView.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
          // Hides the bar once progress reaches 100. onPageFinished hides it as well.
          progress.progress = newProgress
          if (newProgress >= 100) progress.visibility = View.GONE
        }

        // The page may not open new windows.
        override fun onCreateWindow(
          view: WebView, isDialog: Boolean, isUserGesture: Boolean,
          resultMsg: android.os.Message,
        ): Boolean = false
      }
      web = webView
      container.addView(
        webView,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT,
        ),
      )
      true
    } catch (t: Throwable) {
      SdkLog.e("WebView is not available on this device: ${t.message}")
      false
    }
  }

  private fun load() {
    // Hiding the state screen first lets the reload button clear an earlier error.
    state.visibility = View.GONE
    val webView = web
    if (webView == null) {
      // With no WebView, reload cannot work, so the link goes to the browser and the screen
      // closes.
      fallbackToBrowser()
      return
    }
    loading.visibility = View.VISIBLE
    progress.visibility = View.VISIBLE
    progress.progress = 0
    loadWithReferer(webView, url)
  }

  private fun loadWithReferer(view: WebView, target: String) {
    // Armed before every load, re-issued navigations included, so each one gets its own full
    // timeout window.
    armTimeout()
    view.loadUrl(target, headers())
  }

  /**
   * A load with no terminal callback would leave the spinner running for
   * good, so after [LOAD_TIMEOUT_MS] the state screen is shown instead.
   */
  private fun armTimeout() {
    // Clearing first leaves at most one timeout pending, so a new load restarts the clock.
    cancelTimeout()
    timeoutTask = Main.postDelayed(LOAD_TIMEOUT_MS) {
      // Cleared before showState, whose own cancelTimeout then has nothing to remove.
      timeoutTask = null
      // With 20_000 ms the message reads "20s", because 20_000 / 1000 = 20.
      showState("loading did not finish in ${LOAD_TIMEOUT_MS / 1000}s")
    }
  }

  private fun cancelTimeout() {
    Main.remove(timeoutTask)
    timeoutTask = null
  }

  private fun headers(): Map<String, String> = mapOf("Referer" to referer)

  private fun showState(reason: String?) {
    // A null or empty reason skips the log line but still shows the state screen.
    if (!reason.isNullOrEmpty()) {
      SdkLog.w("h5 cashier page did not load: $reason")
    }
    // Cancelling here keeps a pending timeout from showing the state screen again later.
    cancelTimeout()
    loading.visibility = View.GONE
    progress.visibility = View.GONE
    state.visibility = View.VISIBLE
  }

  private fun openInBrowser() {
    try {
      // NEW_TASK starts the browser in its own task. Only ActivityNotFoundException is caught, and
      // it produces a toast.
      startActivity(
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (e: ActivityNotFoundException) {
      SdkLog.w("no browser for the cashier page: ${e.message}")
      Toast.makeText(this, R.string.rankpay_err_no_browser, Toast.LENGTH_SHORT).show()
    }
  }

  private fun fallbackToBrowser() {
    SdkLog.w("the in-app cashier is not usable, opening the link in the system browser")
    openInBrowser()
    // The screen closes even when no browser was found, so the toast is the only sign left.
    finish()
  }

  override fun onBackPressed() {
    val webView = web
    // Walks back through the page history first, and closes only when there is none.
    if (webView != null && webView.canGoBack()) {
      webView.goBack()
      return
    }
    finish()
  }

  /**
   * A fresh page handed over while this screen is open replaces the current
   * one, as long as its link and referer are usable.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val newUrl = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
    val newReferer = intent.getStringExtra(EXTRA_REFERER).orEmpty().trim()
    // A bad link or referer in the new intent is ignored silently, and the current page stays.
    if (!H5LaunchPlan.isHttpUrl(newUrl, RuntimeFlags.allowHttp)) return
    if (!H5LaunchPlan.isRefererReady(newReferer)) return
    // Keeps getIntent in step with the page now being shown.
    setIntent(intent)
    url = newUrl
    referer = newReferer
    load()
  }

  override fun onDestroy() {
    cancelTimeout()
    web?.let {
      // The WebView is stopped and detached from its parent before destroy.
      it.stopLoading()
      (it.parent as? ViewGroup)?.removeView(it)
      it.destroy()
    }
    web = null
    super.onDestroy()
  }

  private inner class CashierClient : WebViewClient() {

    /**
     * API 24+. Main-frame navigations that are not POST are re-issued with
     * [loadUrl] so the `Referer` rides along; everything else is answered
     * with `false` and left to the WebView.
     */
    override fun shouldOverrideUrlLoading(
      view: WebView, request: WebResourceRequest,
    ): Boolean {
      // A missing request URL becomes an empty string, which staysInPage blocks.
      val target = request.url?.toString().orEmpty()
      if (H5LaunchPlan.isPaySchemeHop(target)) {
        return handOffToPayApp(target)
      }
      // Returning true cancels the navigation, so a blocked target is never loaded.
      if (!staysInPage(target)) return true
      // Subframe loads and POST submissions stay with the WebView, because loadUrl would re-issue
      // a POST as a GET without its body.
      if (!request.isForMainFrame || request.method == "POST") return false
      loadWithReferer(view, target)
      return true
    }

    /**
     * Legacy callback, where the method and the frame are not visible: every
     * allowed navigation is re-issued with the `Referer`.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, target: String): Boolean {
      // This legacy path cannot see the method, so here a POST form target would also be re-issued
      // through loadUrl.
      if (H5LaunchPlan.isPaySchemeHop(target)) {
        return handOffToPayApp(target)
      }
      if (!staysInPage(target)) return true
      loadWithReferer(view, target)
      return true
    }

    /**
     * Opens the app that handles the pay scheme and closes this page. The
     * target is only logged redacted.
     */
    private fun handOffToPayApp(target: String): Boolean {
      SdkLog.w("handing the cashier over to the pay client: ${H5LaunchPlan.redactTarget(target)}")
      try {
        // No NEW_TASK flag is added, since this context is the activity.
        startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(target)))
        // finish is reached only when startActivity did not throw.
        finish()
      } catch (t: Throwable) {
        // No app could take the scheme: show the state screen instead.
        SdkLog.w("no app on this device can take the cashier scheme: ${t.javaClass.simpleName}")
        showState("no pay client for this scheme")
      }
      // True on both outcomes, so the WebView never tries to load the scheme itself.
      return true
    }

    /**
     * Only http(s) targets stay in the page. A blocked target is logged
     * redacted.
     */
    private fun staysInPage(target: String): Boolean {
      // The same link test that onCreate applies to the starting URL.
      if (H5LaunchPlan.isHttpUrl(target, RuntimeFlags.allowHttp)) return true
      SdkLog.w("navigation blocked inside the cashier page: ${H5LaunchPlan.redactTarget(target)}")
      return false
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      // Every started page, re-issued navigations included, clears an old error and shows the
      // loading views again. A load that armed no timeout (a POST form, a step back in history)
      // gets one here.
      if (timeoutTask == null) armTimeout()
      state.visibility = View.GONE
      loading.visibility = View.VISIBLE
      progress.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
      // A finished page ends the timeout, so the state screen cannot appear after the page is
      // shown.
      cancelTimeout()
      loading.visibility = View.GONE
      progress.visibility = View.GONE
    }

    /** Main frame only. A failed image or tracker is not the page. */
    override fun onReceivedError(
      view: WebView, request: WebResourceRequest, error: WebResourceError,
    ) {
      // Only the main frame counts: a failed subresource does not replace the page.
      if (request.isForMainFrame) {
        showState(error.description?.toString())
      }
    }

    /**
     * The legacy callback carries no frame flag, so the main frame is told
     * apart by URL: only a failure on the page's own location shows the
     * state screen.
     */
    @Suppress("DEPRECATION")
    override fun onReceivedError(
      view: WebView, errorCode: Int, description: String?, failingUrl: String?,
    ) {
      // Only a failure on the page's own location gets past this check.
      if (!H5LaunchPlan.isMainFrameFailure(view.url, failingUrl)) return
      // Falls back to the failing URL as the logged reason when there is no description.
      showState(description ?: failingUrl)
    }

    /**
     * The renderer process can go away at any moment; the page is then
     * reopened in the system browser.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      SdkLog.w("WebView renderer went away (crashed=${detail.didCrash()}), falling back to browser")
      fallbackToBrowser()
      // Returning true reports the lost renderer as handled. This screen has already finished, and
      // onDestroy tears the WebView down.
      return true
    }

  }

  companion object {
    /**
     * These keys are private, so start is the only way to build a launch intent for this screen.
     */
    private const val EXTRA_URL = "com.ralsanex.paysdk.H5_PAY_URL"
    private const val EXTRA_REFERER = "com.ralsanex.paysdk.H5_PAY_REFERER"

    /** How long a load may run before the state screen is shown. */
    private const val LOAD_TIMEOUT_MS = 20_000L

    fun start(context: Context, url: String, referer: String) {
      val intent = Intent(context, H5PayActivity::class.java)
        .putExtra(EXTRA_URL, url)
        .putExtra(EXTRA_REFERER, referer)
      // Starting an activity from a context that is not an Activity requires a new task.
      if (context !is android.app.Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }


  }
}
