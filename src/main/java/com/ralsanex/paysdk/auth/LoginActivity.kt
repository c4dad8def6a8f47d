/*
 * Runs a login page that either signs in with a phone number plus an SMS code or, when the init
 * config allows, with a password, and hands the result to one caller callback. The companion's
 * start posts to the main thread, which either stores a LoginRequest in pendingRequest for a new
 * instance to take in onCreate or applies it straight to the live instance. Each request carries a
 * generation number; every network callback checks it through isCurrentRequest, so results from an
 * older or dismissed request are dropped. The callback is cleared before it is invoked on success,
 * cancel or destroy, so the caller is notified once.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.SdkBridge
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult

import java.lang.ref.WeakReference

/**
 * Login dialog: SMS-code tab (default) and, when the init config enables it, a password tab.
 * Agreement links open via [AgreementActivity]. Keep-alive: the first call creates the
 * Activity and later calls reuse this same instance with a fresh per-request `generation`
 * token, so a stale result can never act on a newer login. One login in flight at a time.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * View references are lateinit because setContentView runs in applyLayout, and bindViews
     * reassigns all of them after every rebuild, so code must read the fields rather than keep old
     * views.
     */
    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var codeButton: TextView
    private lateinit var loginButton: TextView
    private lateinit var errorText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var agreement: CheckBox
    private lateinit var agreementText: TextView

    private lateinit var tabSms: TextView
    private lateinit var tabPwd: TextView
    private lateinit var codeRow: View
    private lateinit var passwordRow: View
    private lateinit var passwordToggle: ImageView
    private lateinit var tabsRow: View
    private lateinit var tabsDivider: View
    /**
     * Tab and mask state kept outside the views so rebindKeepingInput can restore them after a
     * rotation rebuild.
     */
    private var passwordMode = false
    private var passwordVisible = false

    /**
     * Main-looper handler that drives the resend countdown; onDestroy removes all its callbacks so
     * the ticking runnable stops with the page.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock end of the resend countdown in milliseconds; the initial 0 lies in the past, so
     * refreshCodeButton shows the send label.
     */
    private var countdownEnd = 0L
    /**
     * Set while an SMS send or a login call is running; onSendCode and onLogin return early while
     * it is true.
     */
    private var busy = false
    /**
     * Token from a successful sendSmsCode, required by loginBySms; applyRequest clears it for each
     * new request, so a code from an earlier request cannot be used.
     */
    private var smsToken = ""
    /**
     * True between onResume and onPause; startOnMain relaunches the page only when it is not in
     * the foreground.
     */
    private var dialogVisible = false

    /** The currently running request's callback; null means no login is in flight. */
    private var activeCallback: SdkCallback<LoginResult>? = null

    /** Monotonic per-request token; the login result must match the latest one to take effect. */
    private var requestGeneration = 0L

    /** Config-change bookkeeping: re-apply the layout when the orientation flips. */
    private var appliedOrientation = Configuration.ORIENTATION_UNDEFINED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request is read from the companion rather than from the intent, because it holds the
        // callback object.
        val request = pendingRequest
        // No consumable per-launch request reached here (e.g. the activity was re-created by the
        // system): there is no caller left to report to, so finish silently.
        if (request == null) {
            finish()
            return
        }
        // Cleared at once so a later re-creation of the activity finds nothing to consume.
        pendingRequest = null
        // Runs before applyLayout, so the views are not bound yet; applyRequest and applyIntent
        // check for that.
        applyRequest(request)
        applyLayout()
        // Registered only after a request was taken, so keep-alive reuse never targets an instance
        // that finished with no caller.
        live = WeakReference(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // FLAG_ACTIVITY_SINGLE_TOP reuses this instance for a subsequent login request.
        applyIntent(intent)
    }

    /** Installs the caller (no-op when the request is unchanged, e.g. onCreate after onNewIntent). */
    private fun applyRequest(request: LoginRequest) {
        // Generations come from the companion's counter starting at 1, while requestGeneration
        // starts at 0, so the first request always counts as changed.
        val changed = requestGeneration != request.generation
        requestGeneration = request.generation
        activeCallback = request.callback
        applyIntent(request.intent)
        if (changed) {
            // Fresh request: clear any in-flight flags carried over from a previous one.
            busy = false
            smsToken = ""
            // In onCreate the views are not inflated yet, so the busy UI is reset only on reuse.
            if (::loginButton.isInitialized) setBusy(false)
        }
    }

    /** Reads caller switches off the intent and refreshes the prefilled phone number. */
    private fun applyIntent(intent: Intent) {
        setIntent(intent)
        val defaultTel = intent.getStringExtra(EXTRA_DEFAULT_TEL).orEmpty()
        // In keep-alive reuse, prefill a new default number unless the user already typed one.
        if (::phoneInput.isInitialized && defaultTel.isNotEmpty() && phoneInput.text.isNullOrEmpty()) {
            phoneInput.setText(defaultTel)
        }
        val serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty()
        SdkLog.d("login page reused: serverId=${serverId.ifEmpty { "-" }}")
    }

    /** True when [generation] is still the request whose result the user is waiting for. */
    private fun isCurrentRequest(generation: Long): Boolean =
        requestGeneration == generation && activeCallback != null && !isFinishing && !isDestroyed

    override fun onResume() {
        super.onResume()
        // Read by startOnMain to decide whether a reused page must be brought back to the front.
        dialogVisible = true
    }

    override fun onPause() {
        dialogVisible = false
        super.onPause()
    }

    /**
     * Inflates the layout for the current configuration and (re)binds all views. Called from
     * onCreate and again on rotation.
     */
    private fun applyLayout() {
        // Recorded first so onConfigurationChanged can compare the new orientation with the one
        // this layout was built for.
        appliedOrientation = resources.configuration.orientation
        // Setting the content view replaces every view, so bindViews has to follow before any view
        // is touched.
        setContentView(R.layout.rankpaysdk_activity_login)
        bindViews()
        applyTabModeVisibility()
        // Resets the phone to the intent's default and the tab to SMS; rebindKeepingInput restores
        // the user's state after this.
        applyDefaults()
        setOnClickListener()
        bindAgreementLinks()
    }

    /**
     * Re-applies the layout for the new orientation and copies the user's input and page
     * state across the rebuild.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // While appliedOrientation is still undefined no layout exists yet, so there is nothing to
        // rebuild.
        super.onConfigurationChanged(newConfig)
        // Only an orientation change triggers the rebuild.
        if (appliedOrientation == Configuration.ORIENTATION_UNDEFINED ||
            newConfig.orientation == appliedOrientation
        ) {
            return
        }
        SdkLog.d("login layout re-applied on rotation: $appliedOrientation -> ${newConfig.orientation}")
        rebindKeepingInput()
    }

    private fun rebindKeepingInput() {
        // Every value is read before applyLayout, because the rebuild resets the fields and
        // applyDefaults' switchMode(false) clears passwordVisible.
        val phone = phoneInput.text.toString()
        val code = codeInput.text.toString()
        val password = passwordInput.text.toString()
        val agreed = agreement.isChecked
        val wasPasswordMode = passwordMode
        val wasPasswordVisible = passwordVisible
        val error = errorText.text.toString()
        val focusedId = currentFocus?.id ?: 0
        applyLayout()
        // Put every input back where the user left it.
        phoneInput.setText(phone)
        codeInput.setText(code)
        passwordInput.setText(password)
        agreement.isChecked = agreed
        // Falls back to the SMS tab when the password tab is no longer enabled in the init config.
        switchMode(wasPasswordMode && pwdLoginEnabled())
        if (wasPasswordVisible) setPasswordVisible(true)
        // Runs after switchMode, which empties the error text.
        showError(error)
        // Reapplies the busy state to the new views; a request still in flight stays blocked.
        setBusy(busy)
        // Must follow setBusy, which enables the code button; this disables it again while a
        // countdown is still running.
        refreshCodeButton()
        // The new layout inflates views with the same ids, so the saved id finds the matching new
        // view.
        if (focusedId != 0) findViewById<View>(focusedId)?.requestFocus()
    }

    private fun bindViews() {
        phoneInput = findViewById(R.id.rankpay_input_phone)
        codeInput = findViewById(R.id.rankpay_input_code)
        passwordInput = findViewById(R.id.rankpay_input_password)
        codeButton = findViewById(R.id.rankpay_btn_code)
        loginButton = findViewById(R.id.rankpay_btn_login)
        errorText = findViewById(R.id.rankpay_error)
        progress = findViewById(R.id.rankpay_progress)
        agreement = findViewById(R.id.rankpay_check_agreement)
        agreementText = findViewById(R.id.rankpay_agreement_text)
        tabSms = findViewById(R.id.rankpay_tab_sms)
        tabPwd = findViewById(R.id.rankpay_tab_pwd)
        codeRow = findViewById(R.id.rankpay_row_code)
        passwordRow = findViewById(R.id.rankpay_row_password)
        passwordToggle = findViewById(R.id.rankpay_btn_show_password)
        tabsRow = findViewById(R.id.rankpay_row_tabs)
        tabsDivider = findViewById(R.id.rankpay_tabs_divider)
    }

    private fun applyDefaults() {
        // No check for an empty value here: an empty extra simply sets empty text.
        intent.getStringExtra(EXTRA_DEFAULT_TEL)?.let { phoneInput.setText(it) }
        switchMode(false) // SMS first
    }

    private fun applyTabModeVisibility() {
        val pwdEnabled = pwdLoginEnabled()
        val show = if (pwdEnabled) View.VISIBLE else View.GONE
        // With the password tab disabled the whole tab row and its divider are hidden, leaving the
        // SMS form alone.
        tabsRow.visibility = show
        tabsDivider.visibility = show
    }

    /**
     * A missing init config counts as disabled.
     */
    private fun pwdLoginEnabled(): Boolean = SdkBridge.initConfig()?.pwdLoginEnabled == true

    private fun setOnClickListener() {
        tabSms.setOnClickListener { switchMode(false) }
        tabPwd.setOnClickListener { switchMode(true) }
        codeButton.setOnClickListener { onSendCode() }
        loginButton.setOnClickListener { onLogin() }
        // The toggle inverts the current flag, so repeated taps switch between masked and plain.
        passwordToggle.setOnClickListener { setPasswordVisible(!passwordVisible) }
        findViewById<View>(R.id.rankpay_login_close).setOnClickListener { onCancelled() }
    }

    private fun switchMode(password: Boolean) {
        passwordMode = password
        codeRow.visibility = if (password) View.GONE else View.VISIBLE
        passwordRow.visibility = if (password) View.VISIBLE else View.GONE
        // Only the mask state is reset; the typed password stays in the field.
        if (passwordVisible) setPasswordVisible(false) // re-mask when switching tabs
        tabSms.setTextColor(getColorCompat(if (password) R.color.rankpay_text_secondary else R.color.rankpay_primary))
        tabPwd.setTextColor(getColorCompat(if (password) R.color.rankpay_primary else R.color.rankpay_text_secondary))
        tabSms.setTypeface(null, if (password) Typeface.NORMAL else Typeface.BOLD)
        tabPwd.setTypeface(null, if (password) Typeface.BOLD else Typeface.NORMAL)
        // Errors from the other tab are cleared so a stale message does not show on the new tab.
        errorText.text = ""
    }

    private fun getColorCompat(res: Int) = ContextCompat.getColor(this, res)

    private fun setPasswordVisible(visible: Boolean) {
        passwordVisible = visible
        // Changing transformationMethod resets the cursor, so the caret is saved first and
        // restored within the text length.
        val selection = passwordInput.selectionStart
        passwordInput.transformationMethod =
            if (visible) null else PasswordTransformationMethod.getInstance()
        if (selection >= 0) passwordInput.setSelection(minOf(selection, passwordInput.text.length))
    }

    /**
     * Colours the two agreement terms (labels and URLs from string resources) in the agreement
     * sentence and makes each term with a URL a link to its agreement.
     */
    private fun bindAgreementLinks() {
        // Reads the sentence as inflated, so spans are added to the plain layout text on every
        // rebuild.
        val sentence = agreementText.text.toString()
        val span = SpannableString(sentence)
        val userUrl = getString(R.string.rankpay_agreement_user_url).trim()
        val privacyUrl = getString(R.string.rankpay_agreement_privacy_url).trim()

        var linked = false
        // The non-short-circuit or makes both terms get decorated even when the first one already
        // succeeded.
        linked = decorateAgreementTerm(span, sentence, R.string.rankpay_agreement_user_label, userUrl) or linked
        linked = decorateAgreementTerm(span, sentence, R.string.rankpay_agreement_privacy_label, privacyUrl) or linked
        // With neither label found, the text keeps its plain form and no movement method is set.
        if (!linked) return

        agreementText.text = span
        // Links only work when at least one term has a URL; otherwise the colour alone is shown.
        if (userUrl.isNotEmpty() || privacyUrl.isNotEmpty()) {
            agreementText.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun decorateAgreementTerm(
        span: SpannableString,
        sentence: String,
        labelRes: Int,
        url: String,
    ): Boolean {
        val label = getString(labelRes)
        if (label.isEmpty()) return false
        // Only the first occurrence of the label is decorated.
        val start = sentence.indexOf(label)
        if (start < 0) {
            SdkLog.w("agreement label not found in the sentence, term skipped: $label")
            return false
        }
        // Includes the 《…》 marks around the label when present.
        val from = if (start > 0 && sentence[start - 1] == '《') start - 1 else start
        val close = sentence.indexOf('》', start + label.length)
        val to = if (close >= 0) close + 1 else start + label.length

        val color = getColorCompat(R.color.rankpay_agreement_link)
        // The colour span is applied even without a URL, so a term is highlighted but not
        // clickable when its URL is empty.
        span.setSpan(ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (url.isNotEmpty()) {
            span.setSpan(object : ClickableSpan() {
                // Keeps the link drawn in the same colour as the highlight and without an
                // underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) = openAgreement(url, label)
            }, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return true
    }

    private fun openAgreement(url: String, title: String) {
        // Only URLs accepted by AgreementNav.staysInPage open the agreement page; others are
        // logged and ignored.
        if (!AgreementNav.staysInPage(url)) {
            // The URL itself is not logged.
            SdkLog.w("agreement url skipped: scheme not http/https")
            return
        }
        AgreementActivity.start(this, url, title)
    }

    private fun onSendCode() {
        // Checks phone format, then agreement; a missing agreement opens the confirm dialog
        // instead of an inline error.
        if (busy) return
        val tel = phoneInput.text.toString().trim()
        if (!isPhone(tel)) { showError(getString(R.string.rankpay_err_phone)); return }
        if (!agreement.isChecked) { showAgreementConfirm(); return }

        val auth = SdkBridge.auth()
        if (auth == null) {
            // As in login, a null repository shows an error and leaves the button usable.
            showError(getString(R.string.rankpay_err_network))
            return
        }
        busy = true
        codeButton.isEnabled = false
        // Captured so a reply that arrives after the page was reused for a newer request is
        // ignored.
        val generation = requestGeneration
        auth.sendSmsCode(tel, callback = object : SdkCallback<String>() {
            override fun onSuccess(result: String) {
                // Dropped results leave busy untouched; applyRequest resets it when a new request
                // arrives.
                if (!isCurrentRequest(generation)) return
                busy = false
                smsToken = result
                // The code button stays disabled from the send until the countdown finishes.
                startCountdown()
                showError("")
                codeInput.requestFocus()
            }

            override fun onFailure(error: SdkException) {
                if (!isCurrentRequest(generation)) return
                busy = false
                codeButton.isEnabled = true
                showError(error.message.orEmpty())
            }
        })
    }

    private fun startCountdown() {
        // Example: with a 60 000 ms interval the button shows 60 right after the send and counts
        // down to the send label.
        countdownEnd = System.currentTimeMillis() + CODE_INTERVAL_MS
        handler.post(object : Runnable {
            override fun run() {
                refreshCodeButton()
                // Polls every 500 ms, so each whole-second change shows up within half a second;
                // the final run has already shown the send label.
                if (countdownEnd - System.currentTimeMillis() > 0) handler.postDelayed(this, 500)
            }
        })
    }

    private fun refreshCodeButton() {
        // Rounds up to whole seconds: 59 001 ms left gives (59 001 + 999) / 1000 = 60, 1 ms gives
        // 1, and 0 or any past end gives 0.
        val remaining = (countdownEnd - System.currentTimeMillis() + 999) / 1000
        if (remaining <= 0) {
            codeButton.text = getString(R.string.rankpay_send_code)
            // After the countdown the button follows busy, so it stays disabled while a login is
            // running.
            codeButton.isEnabled = !busy
        } else {
            codeButton.isEnabled = false
            codeButton.text = getString(R.string.rankpay_resend_code, remaining.toInt())
        }
    }

    private fun onLogin() {
        if (busy) return
        val tel = phoneInput.text.toString().trim()
        // Read from the current intent, which applyIntent replaces on every reuse, so the newest
        // server id is used.
        val serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty()
        if (!isPhone(tel)) { showError(getString(R.string.rankpay_err_phone)); return }
        if (!agreement.isChecked) { showAgreementConfirm(); return }
        val code = codeInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // Validation goes phone, agreement, then the field of the active tab; the password is not
        // trimmed, while the code is.
        if (passwordMode && password.isEmpty()) {
            showError(getString(R.string.rankpay_err_password)); return
        }
        if (!passwordMode && code.isEmpty()) {
            showError(getString(R.string.rankpay_err_code)); return
        }
        // A code typed without a token from a successful send in this request is rejected.
        if (!passwordMode && smsToken.isEmpty()) {
            showError(getString(R.string.rankpay_err_empty_fields)); return // request a code first
        }

        // No caller is waiting for a result: nothing to log in for.
        if (activeCallback == null) return

        // Set before the repository lookup; the null branch below turns it off again.
        setBusy(true)
        val generation = requestGeneration // every result path below must match this token
        // One callback object serves both login modes; each of its paths checks the generation
        // before touching the page.
        val callback = object : SdkCallback<LoginResult>() {
            // Results are dropped when the dialog was dismissed (activeCallback == null) or
            // reused for a newer request (new generation).
            override fun onSuccess(result: LoginResult) {
                if (!isCurrentRequest(generation)) return
                setBusy(false)
                finishWithSuccess(result, generation)
            }

            override fun onFailure(error: SdkException) {
                if (!isCurrentRequest(generation)) return
                setBusy(false)
                showError(error.message.orEmpty())
            }
        }
        val auth = SdkBridge.auth()
        if (auth == null) {
            // A null repository surfaces as an error instead of leaving the spinner stuck.
            setBusy(false)
            showError(getString(R.string.rankpay_err_network))
            return
        }
        // The tab decides the endpoint; the SMS path also sends the stored token.
        if (passwordMode) {
            auth.loginByPassword(tel, password, serverId, callback)
        } else {
            auth.loginBySms(tel, code, smsToken, serverId, callback)
        }
    }

    private fun showAgreementConfirm() {
        // Guards against stacking a second confirm dialog on repeated taps.
        if (agreementDialog?.isShowing == true) return
        // The dialog is kept so onDestroy can dismiss it together with the page.
        agreementDialog = AgreementConfirmDialog.show(this) {
            agreement.isChecked = true
            // Only the agreement hint is cleared; any other error message stays.
            if (errorText.text.toString() == getString(R.string.rankpay_err_agreement)) {
                showError("") // agreeing clears the inline hint
            }
        }
    }

    private var agreementDialog: AlertDialog? = null

    private fun finishWithSuccess(result: LoginResult, generation: Long) {
        if (!isCurrentRequest(generation)) return
        // The callback is taken and cleared before finish, so onDestroy finds none and does not
        // also report a cancellation.
        val callback = activeCallback
        activeCallback = null
        setResult(Activity.RESULT_OK)
        finish()
        // Dispatched after finish, so the caller sees the result with the page already closing.
        callback?.dispatchSuccess(result)
    }

    /**
     * Drives the flag and the three controls together; refreshCodeButton may narrow the code
     * button again during a countdown.
     */
    private fun setBusy(busy: Boolean) {
        this.busy = busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        loginButton.isEnabled = !busy
        codeButton.isEnabled = !busy
    }

    private fun showError(message: String) {
        errorText.text = message
    }

    /**
     * Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9, e.g. 13812345678
     * passes and 12812345678 fails.
     */
    private fun isPhone(tel: String) = PHONE_REGEX.matches(tel)

    private fun onCancelled() {
        // Cleared before finish so onDestroy does not send a second failure to the same caller.
        val callback = activeCallback
        activeCallback = null
        finish()
        callback?.dispatchFailure(
            SdkException("SDK_CANCELLED", getString(R.string.rankpay_login_cancelled), SdkErrorCategory.INTERNAL)
        )
    }

    override fun onDestroy() {
        dialogVisible = false
        // Only clears the static reference if it still points to this instance, so a newer page's
        // registration survives.
        if (live?.get() === this) live = null
        // Only a real destroy (not a configuration change) cancels the waiting caller.
        val destroyingForReal = !isChangingConfigurations
        agreementDialog?.dismiss()
        agreementDialog = null
        // Stops the countdown runnable, which would otherwise keep reposting itself and touch a
        // destroyed page.
        handler.removeCallbacksAndMessages(null)
        // Any callback still waiting is failed once here; success and cancel paths have already
        // cleared theirs.
        if (destroyingForReal) {
            val callback = activeCallback
            activeCallback = null
            callback?.dispatchFailure(
                SdkException.cancelled("登录弹窗已关闭")
            )
        }
        super.onDestroy()
    }

    @Deprecated("Non-dismissable dialog")
    override fun onBackPressed() {
        // Intentionally disabled: the user can only dismiss the page via the close button,
        // which runs the cancel callback too.
    }

    companion object {
        /**
         * Intent extra keys; applyIntent, applyDefaults and onLogin read them back.
         */
        const val EXTRA_DEFAULT_TEL = "com.ralsanex.paysdk.DEFAULT_TEL"
        const val EXTRA_SERVER_ID = "com.ralsanex.paysdk.SERVER_ID"

        /**
         * Wait between SMS sends, counted down by startCountdown.
         */
        private const val CODE_INTERVAL_MS = 60_000L

        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

        /**
         * Live reference to the (at most one) login dialog so later logins can reuse it.
         * Touched on the main thread only.
         */
        private var live: WeakReference<LoginActivity>? = null

        /**
         * Incremented before each request, so the first generation is 1 and each new request gets
         * a higher number.
         */
        private var nextGeneration = 0L

        /**
         * The per-launch request is handed to the dialog out-of-band rather than read back via
         * [getIntent]. The activity consumes it and clears the reference in [onCreate];
         * keep-alive reuse applies the request to the live instance directly.
         */
        private var pendingRequest: LoginRequest? = null

        /**
         * Bundles what one start call needs: its generation token, the launch intent and the
         * caller callback.
         */
        private data class LoginRequest(
            val generation: Long,
            val intent: Intent,
            val callback: SdkCallback<LoginResult>,
        )

        /**
         * Posts this request to the main thread, where the in-flight check, the launch and the
         * state update run as one task, so a dismissal either fully precedes the request
         * (fresh dialog) or fully follows it (reuse).
         */
        fun start(context: Context, serverId: String, defaultTel: String, callback: SdkCallback<LoginResult>) {
            /**
             * Running everything on the main thread keeps reads and writes of live, pendingRequest
             * and nextGeneration in one thread.
             */
            Main.post { startOnMain(context, serverId, defaultTel, callback) }
        }

        private fun startOnMain(
            context: Context,
            serverId: String,
            defaultTel: String,
            callback: SdkCallback<LoginResult>,
        ) {
            // A finishing or destroyed instance is not reused; the request then goes through a
            // fresh launch.
            val existing = live?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
            // The in-flight caller is captured before anything changes: a launched but not yet
            // created request comes first, otherwise the live page's active callback.
            val inFlightCallback = pendingRequest?.callback ?: existing?.activeCallback

            val intent = Intent(context, LoginActivity::class.java)
                .putExtra(EXTRA_SERVER_ID, serverId)
                .putExtra(EXTRA_DEFAULT_TEL, defaultTel)
            // Each new request gets a new generation, so the reused page's older network replies
            // fail isCurrentRequest.
            val request = LoginRequest(++nextGeneration, intent, callback)

            if (existing != null) {
                // Keep-alive reuse: deliver the request and bring the already-open dialog back
                // to the foreground.
                pendingRequest = null
                // Applied directly, so the page holds the new callback even when no relaunch
                // follows.
                existing.applyRequest(request)
                // A page already in the foreground just takes the new request; only a hidden one
                // is started again to bring it to the front.
                if (!existing.dialogVisible) {
                    val launchIntent = Intent(intent).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                            or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    )
                    try {
                        existing.startActivity(launchIntent)
                    } catch (e: Exception) {
                        // Cleared before finish so onDestroy does not fail this callback a second
                        // time.
                        existing.activeCallback = null
                        existing.finish()
                        request.callback.dispatchFailure(
                            SdkException("SDK_NO_ACTIVITY", "无法打开登录页", SdkErrorCategory.INTERNAL, cause = e)
                        )
                    }
                }
            } else {
                // Stored for onCreate of the new instance to take.
                pendingRequest = request
                val launchIntent = Intent(intent).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
                // Launching from a non-Activity context needs a new task.
                if (context !is Activity) launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(launchIntent)
                } catch (e: Exception) {
                    // Cleared only if no later request has replaced it in the meantime.
                    if (pendingRequest === request) pendingRequest = null
                    request.callback.dispatchFailure(
                        SdkException("SDK_NO_ACTIVITY", "无法打开登录页", SdkErrorCategory.INTERNAL, cause = e)
                    )
                }
            }
            // Superseded in-flight request: fail its caller once, unless it is the same callback.
            if (inFlightCallback != null && inFlightCallback !== callback) {
                // The identity check keeps a caller that calls start again with the same callback
                // from being cancelled by its own new request.
                inFlightCallback.dispatchFailure(SdkException.cancelled("已有登录流程在进行中"))
            }
        }
    }
}
