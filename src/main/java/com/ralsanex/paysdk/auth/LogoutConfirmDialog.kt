/*
 * Shows a confirm/cancel dialog over a live Activity and runs the caller's callback at most once
 * when the player confirms. Cancel only closes the dialog. The dialog is cancelable, so backing
 * out also just closes it.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通用「确认切换账号？」对话框(确认 / 取消)。
 *
 * 卡宽取 [R.dimen.rankpay_realname_exit_dialog_width]。
 *
 * "确认" 触发 [onConfirmed],由调用方决定后续动作。
 * "取消" 仅关闭对话框,不产生任何副作用。
 */
object LogoutConfirmDialog {

    /**
     * 弹出确认切换账号对话框。activity 正在结束时不弹。
     *
     * @param activity 承载对话框的 Activity
     * @param onConfirmed 玩家点「确认」后的回调;在对话框 dismiss 之后调用
     */
    fun show(activity: Activity, onConfirmed: () -> Unit) {
        // A finishing Activity gets no dialog, so onConfirmed is never called in that case.
        if (activity.isFinishing) {
            SdkLog.w("切换账号确认弹窗未出：activity 正在结束")
            return
        }
        // The confirm listener shares this flag. compareAndSet flips it only once, so a second tap
        // in the same frame returns before it can dismiss again or call onConfirmed twice.
        val confirmedFlag = AtomicBoolean(false)
        val content = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_logout_confirm, null, false)

        val dialog: AlertDialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(content, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        content.findViewById<TextView>(R.id.rankpay_logout_ok)!!.setOnClickListener {
            // 防同帧双发,二次点击 no-op
            if (!confirmedFlag.compareAndSet(false, true)) return@setOnClickListener
            if (dialog.isShowing) dialog.dismiss()
            SdkLog.i("玩家确认切换账号")
            onConfirmed()
        }
        content.findViewById<TextView>(R.id.rankpay_logout_no)!!.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // Width is set after show(), on the window the dialog actually created. Height wraps the
        // content.
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_realname_exit_dialog_width),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }
}
