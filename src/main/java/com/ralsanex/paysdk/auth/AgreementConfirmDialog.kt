/*
 * Shows a consent dialog whose description turns the first two 《…》 titles into links that open
 * AgreementActivity. Its agree button dismisses the dialog and calls onAgreed. show returns the
 * displayed dialog so callers can dismiss it themselves, or null when the activity is finishing.
 * Links are bound before the dialog is built, and the text stays untouched when no title can be
 * linked.
 */
package com.ralsanex.paysdk.auth

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog

/**
 * 协议确认弹窗：玩家点「同意」后回调 onAgreed。
 * 正文里的《协议名》会绑定成链接，在协议页里打开。
 */
object AgreementConfirmDialog {

    fun show(activity: Activity, onAgreed: () -> Unit): AlertDialog? {
        // Activity 正在结束时不弹窗。
        if (activity.isFinishing) {
            SdkLog.w("协议确认卡未出：activity 正在结束")
            return null
        }
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_agreement_confirm, null, false)
        // 正文里的《协议名》换成可点的链接，点开后在 AgreementActivity 中查看全文。
        bindTermLinks(activity, view.findViewById<TextView>(R.id.rankpay_agreement_confirm_desc)!!)

        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(view, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        view.findViewById<TextView>(R.id.rankpay_agreement_confirm_disagree)!!.setOnClickListener {
            // 不同意只关闭弹窗。
            dialog.dismiss()
        }
        // Dismisses first, so onAgreed runs while the dialog is already closing.
        view.findViewById<TextView>(R.id.rankpay_agreement_confirm_agree)!!.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            SdkLog.i("玩家在协议确认卡上点击已阅读并同意")
            onAgreed()
        }
        dialog.show()
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_agreement_confirm_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }

    /**
     * 把正文里前两处「《xxx》」依次绑定为用户协议、隐私政策的链接；
     * 对应地址不是 http(s) 的那一处不绑定，一处都没绑上时正文保持不变。
     */
    private fun bindTermLinks(activity: Activity, desc: TextView) {
        val text = desc.text.toString()
        // Matches 《, at least one non-》 character, then 》. For "阅读《用户协议》和《隐私政策》" there are two
        // matches; take(2) drops any third title.
        val matches = Regex("《[^》]+》").findAll(text).take(2).toList()
        if (matches.isEmpty()) return
        // 第一处对应用户协议，第二处对应隐私政策。
        val urls = listOf(
            activity.getString(R.string.rankpay_agreement_user_url).trim(),
            activity.getString(R.string.rankpay_agreement_privacy_url).trim()
        )
        val linked = SpannableString(text)
        var hasLink = false
        matches.forEachIndexed { i, m ->
            val url = urls.getOrElse(i) { "" }
            // 没配页面地址或混入非 http(s) 的，这条协议名不变链接。
            if (!AgreementNav.staysInPage(url)) return@forEachIndexed
            // The name without brackets becomes the page title, e.g. 《用户协议》 becomes 用户协议.
            val name = m.value.trim('《', '》')
            linked.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = AgreementActivity.start(activity, url, name)
                override fun updateDrawState(ds: TextPaint) {
                    // 链接用 SDK 自带的颜色，不加下划线。
                    ds.color = ContextCompat.getColor(activity, R.color.rankpay_primary_pressed)
                    ds.isUnderlineText = false
                }
            }, m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            hasLink = true
        }
        if (!hasLink) return
        desc.text = linked
        // ClickableSpan taps reach onClick only when LinkMovementMethod is set on the TextView.
        desc.movementMethod = LinkMovementMethod.getInstance()
    }
}
