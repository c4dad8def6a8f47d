/*
 * Collects a name and ID number, submits them through the realname repository, and reports one
 * result to the callback that start() parks in the companion field. Success, exit-game,
 * switch-account and plain destruction each take and clear pendingCallback while it is still the
 * one this page was created with. Whichever runs first delivers the result, and the rest find
 * null. Cancel and back both open the exit card, whose
 * choices call back into onExitGame or onSwitchAccount. On an orientation change the layout is
 * re-inflated, and the text, error, busy state and focus are carried over.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.RankPaySdk
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.SdkBridge
import com.ralsanex.paysdk.internal.util.IdCard
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.RealnameResult
import kotlin.system.exitProcess

/**
 * 实名认证页(独立页面)。
 *
 * 全屏提交姓名 + 身份证号。提交成功关闭本页并把 [RealnameResult] 回传给 SDK 回调。
 *
 *  - 当前的 [SdkCallback] 存在静态字段 [pendingCallback],派发时取出并清空,保证只派发一次。
 *  - [onDestroy] 兜底：如果还没派发就被销毁(且不是配置变更),把回调派发成"已取消"失败。
 *
 * 横竖屏切换：在 [onConfigurationChanged] 里重套布局,重灌输入框文本、错误文案、忙状态和当前焦点;
 * 不重建实例,pendingCallback 自然保留。
 */
class RealnameActivity : AppCompatActivity() {

    private lateinit var nameInput: EditText
    private lateinit var idInput: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var busyRow: View

    private var busy: Boolean = false
    /**
     * Stays UNDEFINED until applyLayout runs. onConfigurationChanged uses this to skip changes
     * that arrive before any views are bound, since reading the lateinit fields would throw.
     */
    private var appliedOrientation: Int = Configuration.ORIENTATION_UNDEFINED
    /** 当前弹出的实名拦截卡 */
    private var exitCard: AlertDialog? = null
    /** The callback parked when this page was created; a later start parks another one. */
    private var ownCallback: SdkCallback<RealnameResult>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no parked callback there is no one to report to, so the page closes. onDestroy then
        // finds null and dispatches nothing.
        if (pendingCallback == null) {
            finish()
            return
        }
        ownCallback = pendingCallback
        // 已实名玩家兜底：直接当成功回收并关闭。
        val session = SdkBridge.core?.session
        // A missing core or session maps to -1 and counts as not verified. Only status 1 skips the
        // form and reports success with an empty name and ID.
        val status = session?.realnameStatus ?: LoginResult.REALNAME_UNKNOWN
        if (status == LoginResult.REALNAME_DONE) {
            SdkLog.d("realname dialog skipped: already verified")
            finishWithSuccess(RealnameResult(status, "", ""))
            return
        }
        applyLayout()
    }

    /** 套用当前 orientation 的布局，并刷新视图引用 + 绑定交互。onCreate / onConfigurationChanged 共用。 */
    private fun applyLayout() {
        appliedOrientation = resources.configuration.orientation
        setContentView(R.layout.rankpaysdk_activity_realname)
        bindViews()
        setOnClickListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (appliedOrientation == Configuration.ORIENTATION_UNDEFINED) return
        // Configuration changes that keep the orientation leave the current views as they are.
        if (newConfig.orientation == appliedOrientation) return
        SdkLog.d("realname layout re-applied on rotation: $appliedOrientation -> ${newConfig.orientation}")
        // 旋转会换掉 view hierarchy,把用户输入 + 当前焦点 + 错误文案 + 提交按钮忙状态
        // 都暂存,等新布局套完再灌回去。
        val savedName = nameInput.text.toString()
        val savedIdCard = idInput.text.toString()
        val savedError = errorText.text.toString()
        val focusId = currentFocus?.id ?: 0
        applyLayout()
        nameInput.setText(savedName)
        idInput.setText(savedIdCard)
        showError(savedError)
        // Re-applies the saved busy flag to the new button and progress row, so a submit still in
        // flight stays locked after rotation.
        setBusy(busy)
        if (focusId != 0) {
            findViewById<View>(focusId)?.requestFocus()
        }
    }

    private fun bindViews() {
        nameInput = findViewById(R.id.rankpay_input_name)
        idInput = findViewById(R.id.rankpay_input_idcard)
        errorText = findViewById(R.id.rankpay_realname_error)
        submitButton = findViewById(R.id.rankpay_realname_submit)
        cancelButton = findViewById(R.id.rankpay_realname_cancel)
        busyRow = findViewById(R.id.rankpay_realname_busy)
    }

    private fun setOnClickListener() {
        submitButton.setOnClickListener { onSubmit() }
        // 取消 = 弹出实名拦截卡
        cancelButton.setOnClickListener { showExitCard() }
    }

    override fun onBackPressed() {
        // 系统返回键复用拦截卡，与取消键语义一致
        showExitCard()
    }

    private fun showExitCard() {
        // Keeps cancel followed by back from stacking a second card.
        if (exitCard?.isShowing == true) return
        val card = RealnameExitDialog.show(
            activity = this,
            onExitGame = { onExitGame() },
            onSwitchAccount = { onSwitchAccount() },
        )
        // dialog dismiss 后清掉引用
        card?.setOnDismissListener { if (exitCard === card) exitCard = null }
        exitCard = card
    }

    private fun dismissExitCard() {
        exitCard?.dismiss()
        exitCard = null
    }

    private fun onSubmit() {
        // Taps are ignored while a request is outstanding, so only one submit runs at a time.
        if (busy) return
        val name = nameInput.text.toString().trim()
        val idCard = idInput.text.toString()
        if (!IdCard.isValidName(name)) {
            showError(getString(R.string.rankpay_realname_err_name))
            return
        }
        if (!IdCard.isValid(idCard)) {
            showError(getString(R.string.rankpay_realname_err_idcard))
            return
        }
        val repo = SdkBridge.realname()
        if (repo == null) {
            showError(getString(R.string.rankpay_err_network))
            return
        }
        // Locks the form and clears the old error before the request. Only the failure branch
        // unlocks it, because success finishes the page.
        setBusy(true)
        showError("")
        repo.submit(name, idCard, object : SdkCallback<RealnameResult>() {
            override fun onSuccess(result: RealnameResult) {
                finishWithSuccess(result)
            }
            override fun onFailure(error: SdkException) {
                setBusy(false)
                // A null or empty error message falls back to the generic network error text.
                showError(error.message.orEmpty().ifEmpty { getString(R.string.rankpay_err_network) })
            }
        })
    }

    private fun finishWithSuccess(result: RealnameResult) {
        // 先关掉可能残留的拦截卡,再派发并关闭本页
        dismissExitCard()
        dispatchSuccess(result)
        finish()
    }

    /**
     * "退出游戏(未完成实名认证)" 入口：派发取消失败回调后关闭整个 task 并结束进程。
     */
    private fun onExitGame() {
        dismissExitCard()
        val msg = getString(R.string.rankpay_realname_cancelled)
        dispatchFailure(SdkException.cancelled(msg))
        finishAffinity()
        // Ends the process right after the failure is dispatched and the task is finished.
        // exitProcess follows as a second way out.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }

    /**
     * "切换账号" 入口：派发取消失败回调,注销当前会话,[RankPaySdk.login] 重新登录,然后关闭本页。
     */
    private fun onSwitchAccount() {
        dismissExitCard()
        val msg = getString(R.string.rankpay_realname_cancelled)
        // The cancelled failure goes out before logout and the new login, so the caller hears
        // about this flow before the session changes.
        dispatchFailure(SdkException.cancelled(msg))
        RankPaySdk.logout()
        // 重新登录的结果在这里不处理
        RankPaySdk.login(this, object : SdkCallback<LoginResult>() {
            override fun onSuccess(result: LoginResult) {}
            override fun onFailure(error: SdkException) {}
        })
        finish()
    }

    private fun setBusy(busy: Boolean) {
        this.busy = busy
        submitButton.isEnabled = !busy
        busyRow.visibility = if (busy) View.VISIBLE else View.GONE
    }

    private fun showError(message: String) {
        errorText.text = message
    }

    override fun onDestroy() {
        dismissExitCard()
        // 配置变更时保留 pendingCallback;否则若还没派发,兜底派发"已取消"
        if (!isChangingConfigurations) {
            dispatchFailure(SdkException.cancelled("实名认证页已关闭"))
        }
        super.onDestroy()
    }

    /** 用 take-and-clear 范式派发成功,严格一次。 */
    private fun dispatchSuccess(result: RealnameResult) {
        // The field is nulled before calling out, so a re-entrant or later dispatch sees null. A
        // page whose callback was replaced by a later start reports nothing, since start already
        // cancelled that callback.
        val cb = pendingCallback?.takeIf { it === ownCallback }
        if (cb != null) pendingCallback = null
        cb?.dispatchSuccess(result)
    }

    private fun dispatchFailure(error: SdkException) {
        val cb = pendingCallback?.takeIf { it === ownCallback }
        if (cb != null) pendingCallback = null
        cb?.dispatchFailure(error)
    }

    companion object {
        /** 当前挂起的回调。 */
        internal var pendingCallback: SdkCallback<RealnameResult>? = null

        fun start(context: Context, callback: SdkCallback<RealnameResult>) {
            // 如果已有一个实名流程在进行中,先以取消结束前一个,绝不悬空。
            pendingCallback?.dispatchFailure(SdkException.cancelled("已有实名认证在进行中"))
            pendingCallback = callback
            val intent = Intent(context, RealnameActivity::class.java)
            if (context !is Activity) {
                // A non-Activity context has no task to join, so the activity is started in a new
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
