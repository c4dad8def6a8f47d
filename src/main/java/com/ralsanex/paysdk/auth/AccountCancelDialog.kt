/*
 * Shows a confirmation dialog built from an inflated layout. The confirm button dismisses the
 * dialog and calls onConfirmed. The other button only closes it.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog
import java.util.concurrent.atomic.AtomicBoolean

/** 注销账号前的确认弹窗，玩家点确认后才回调 onConfirmed。 */
object AccountCancelDialog {

    fun show(activity: Activity, onConfirmed: () -> Unit) {
        // Activity 正在结束时不弹窗，也不回调注销。
        if (activity.isFinishing) {
            SdkLog.w("注销确认弹窗未出：activity 正在结束")
            return
        }
        // 保证确认回调最多只触发一次。
        val settled = AtomicBoolean(false)
        // The layout is inflated without a parent, so the dialog window sets the width through
        // setLayout after show.
        val view = LayoutInflater.from(activity).inflate(R.layout.rankpaysdk_dialog_cancel_account, null, false)

        // Cancelable, so the back key or an outside tap closes the dialog without calling
        // onConfirmed.
        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(view, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        view.findViewById<TextView>(R.id.rankpay_cancel_ok)!!.setOnClickListener {
            // compareAndSet lets only the first tap through; a second tap while the dialog is
            // closing finds true and does nothing.
            if (settled.compareAndSet(false, true)) {
                if (dialog.isShowing) dialog.dismiss()
                SdkLog.i("玩家确认注销账号")
                onConfirmed()
            }
        }
        view.findViewById<TextView>(R.id.rankpay_cancel_no)!!.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        // Runs after show(), so the fixed width from the dimension resource applies to the window
        // just displayed, and the height wraps the content.
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_info_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
