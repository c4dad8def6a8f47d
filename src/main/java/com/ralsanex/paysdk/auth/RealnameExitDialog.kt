/*
 * Shows the card offered when the player tries to leave real-name entry. The player can close it
 * and stay, switch account, or exit the game. The last two choices are handed to caller callbacks
 * after the dialog is dismissed. The dialog is returned so the caller can track and dismiss it, or
 * null when the Activity is finishing.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 实名拦截卡。
 *
 * 玩家可以:
 *  - 关闭拦截卡,留在实名页继续实名流程
 *  - 切换账号(关闭拦截卡后交给 onSwitchAccount)
 *  - 退出游戏(关闭拦截卡后交给 onExitGame)
 *
 * 触发入口:[RealnameActivity] 的"取消"按钮,以及系统返回键。
 * 卡宽取 [R.dimen.rankpay_realname_exit_dialog_width]。
 */
object RealnameExitDialog {

    /**
     * 弹出实名拦截卡;activity 正在结束时不弹并返回 null。
     */
    fun show(activity: Activity, onExitGame: () -> Unit, onSwitchAccount: () -> Unit): AlertDialog? {
        // On null the caller registers no dismiss listener and records no card.
        if (activity.isFinishing) {
            SdkLog.w("实名拦截卡未出：activity 正在结束")
            return null
        }
        val content = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_realname_exit, null, false)

        val dialog: AlertDialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(content, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        // 关闭拦截卡,留在实名页
        content.findViewById<TextView>(R.id.rankpay_realname_exit_close)!!
            .setOnClickListener {
                dialog.dismiss()
            }
        content.findViewById<TextView>(R.id.rankpay_realname_exit_go)!!.setOnClickListener {
            // 切换账号：后续动作由调用方 [RealnameActivity] 执行
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            SdkLog.i("玩家在实名拦截卡上选择切换账号")
            onSwitchAccount()
        }
        content.findViewById<TextView>(R.id.rankpay_realname_exit_quit)!!.setOnClickListener {
            // 退出游戏(未完成实名认证)：后续动作由调用方执行
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            SdkLog.i("玩家选择退出游戏（未完成实名认证）")
            onExitGame()
        }

        dialog.show()
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_realname_exit_dialog_width),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        // Returned after show() so callers can attach a dismiss listener and close the card from
        // outside.
        return dialog
    }
}
