/*
 * Shows a non-cancelable update dialog over the host activity and lets callers drive it afterward.
 * show() inflates the layout, keeps references to the action button, progress group, bar and
 * status text, and wires the two buttons to onAction and onQuit. setAction, showProgress,
 * showProgressUnknown and showStatus then update those views. Each update goes through safe calls,
 * so it does nothing before show(), or after show() returned early. dismiss() clears the dialog
 * reference, after which isShowing() reports false.
 */
package com.ralsanex.paysdk.internal.update

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 强更弹窗：不可取消 + {@code setCancelable(false)}, 物理返回键不能绕。
 */
class ForceUpdateDialog(val host: Activity) {

    private var dialog: AlertDialog? = null
    private var actionButton: TextView? = null
    private var progressGroup: View? = null
    private var progressBar: ProgressBar? = null
    private var statusText: TextView? = null

    /** 主按钮点击回调; 主按钮文案由 [setAction] 控制。 */
    var onAction: () -> Unit = {}
    /**
     * Invoked by the quit button; this class does not dismiss the dialog on that click, so the
     * callback decides what follows.
     */
    var onQuit: () -> Unit = {}

    fun show(versionName: String, desc: String) {
        // Skips the dialog while the host is finishing; the view fields keep whatever values they
        // held before.
        if (host.isFinishing) {
            SdkLog.w("强更弹窗未出：activity 正在结束")
            return
        }
        val view = LayoutInflater.from(host).inflate(R.layout.rankpaysdk_dialog_force_update, null, false)
        view.findViewById<TextView>(R.id.rankpay_update_version)!!.text =
            host.getString(R.string.rankpay_update_version, versionName)
        view.findViewById<TextView>(R.id.rankpay_update_desc)!!.text = desc
        actionButton = view.findViewById(R.id.rankpay_update_action)
        progressGroup = view.findViewById(R.id.rankpay_update_progress_group)
        progressBar = view.findViewById(R.id.rankpay_update_progress)
        statusText = view.findViewById(R.id.rankpay_update_status)

        actionButton?.setOnClickListener { onAction() }
        view.findViewById<TextView>(R.id.rankpay_update_quit)!!.setOnClickListener { onQuit() }

        val ad = AlertDialog.Builder(host, R.style.RankPay_Dialog)
            .setView(view, 0, 0, 0, 0)
            .setCancelable(false)
            .create()
        ad.show()
        val win = ad.window
        // 宽度固定，高度包内容。
        win?.setLayout(host.resources.getDimensionPixelSize(R.dimen.rankpay_update_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog = ad
    }

    /** 改主按钮文案与可用性。 */
    fun setAction(text: String, enabled: Boolean = true) {
        actionButton?.apply {
            this.text = text
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.4f
        }
    }

    fun showProgress(percent: Int) {
        progressGroup?.visibility = View.VISIBLE
        progressBar?.isIndeterminate = false
        // Only the bar is clamped: showProgress(120) fills the bar to 100 while the status text is
        // formatted with 120.
        progressBar?.progress = percent.coerceIn(0, 100)
        statusText?.text = host.getString(R.string.rankpay_update_downloading, percent)
    }

    /** 总大小未知: 不确定进度条 + 下载中状态文案。 */
    fun showProgressUnknown() {
        progressGroup?.visibility = View.VISIBLE
        progressBar?.isIndeterminate = true
        statusText?.text = host.getString(R.string.rankpay_update_downloading_unknown)
    }

    /**
     * Reveals the progress group but leaves the bar's mode and value as they were.
     */
    fun showStatus(text: String) {
        progressGroup?.visibility = View.VISIBLE
        statusText?.text = text
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
