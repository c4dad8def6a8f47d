/*
 * Shows a cancellable dialog with the name and ID number from a real-name result. It inflates the
 * layout, fills both fields, builds the dialog around the view, wires the OK button to dismiss it,
 * and then sizes the window. An empty value is shown as a dash.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.model.RealnameResult

/**
 * “实名信息”弹层：仅展示姓名与证件号。
 */
object RealnameInfoDialog {

    private const val PLACEHOLDER = "—"

    fun show(activity: Activity, result: RealnameResult) {
        // Returns without a dialog when the activity is already finishing.
        if (activity.isFinishing) return

        val view = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_realname_info, null, false)
        view.findViewById<TextView>(R.id.rankpay_info_name)!!.text =
            result.displayName.ifEmpty { PLACEHOLDER }
        view.findViewById<TextView>(R.id.rankpay_info_idcard)!!.text =
            result.displayIdCard.ifEmpty { PLACEHOLDER }

        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(view, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        view.findViewById<TextView>(R.id.rankpay_info_ok)!!.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Runs after show(), so the window is set to the fixed dimension width and to content
        // height.
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_info_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}
