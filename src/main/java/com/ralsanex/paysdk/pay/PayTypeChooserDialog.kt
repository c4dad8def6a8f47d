/*
 * Shows a modal chooser that lists the given pay types with the product name and price, and
 * reports the result through at most one of two callbacks. Each option row is inflated from its
 * own layout and gets a label and icon for its pay type. Tapping a row moves the radio mark, and
 * the pay button passes the current selection to onPicked. Closing, cancelling and dismissing all
 * lead to onDismissed. A shared once guard lets only the first outcome through, so the dismiss
 * that follows a pay tap does not also report a dismissal.
 */
package com.ralsanex.paysdk.pay

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.PayType
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object PayTypeChooserDialog {

    fun show(
        activity: Activity,
        payTypes: List<String>,
        amount: Int?,
        productName: String?,
        onPicked: (String) -> Unit,
        onDismissed: () -> Unit
    ) {
        // Nothing is shown when the activity is finishing or there are no options, but the caller
        // still gets onDismissed.
        if (activity.isFinishing || payTypes.isEmpty()) {
            SdkLog.w("支付方式弹窗未出：activityFinishing=${activity.isFinishing} options=${payTypes.size}")
            onDismissed()
            return
        }
        // Every exit path shares this guard, and compareAndSet lets only the first block run.
        // After a pay tap runs onPicked, the dismiss listener's once(onDismissed) is skipped.
        val settled = AtomicBoolean(false)
        fun once(block: () -> Unit) {
            if (settled.compareAndSet(false, true)) block()
        }

        val v: View = LayoutInflater.from(activity).inflate(R.layout.rankpaysdk_dialog_paytype, null, false)
        v.findViewById<TextView>(R.id.rankpay_paytype_product_name)!!.text =
            if (!productName.isNullOrBlank()) productName else activity.getString(R.string.rankpay_paytype_product_default)

        // A null amount shows the placeholder. Otherwise the amount is treated as cents and
        // formatted into the price string.
        val priceText = amount?.let {
            activity.getString(R.string.rankpay_paytype_price, formatAmount(it))
                ?: activity.getString(R.string.rankpay_paytype_price_placeholder)
        } ?: activity.getString(R.string.rankpay_paytype_price_placeholder)
        v.findViewById<TextView>(R.id.rankpay_paytype_product_price)!!.text = priceText
        // This second price view is looked up with a safe call, so a layout without it still
        // works.
        v.findViewById<TextView>(R.id.rankpay_paytype_price)?.text = priceText

        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(v, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        val container = v.findViewById<LinearLayout>(R.id.rankpay_paytype_options)!!
        // The first pay type starts selected. Each row's click handler updates this captured var
        // and repaints every radio.
        var selected = payTypes.first()
        val radios = ArrayList<Pair<String, ImageView>>()
        payTypes.forEach { pt ->
            val item = LayoutInflater.from(activity).inflate(R.layout.rankpaysdk_view_paytype_item, container, false)
            item.findViewById<TextView>(R.id.rankpay_paytype_label)!!.text = label(activity, pt)
            item.findViewById<ImageView>(R.id.rankpay_paytype_icon)!!.setImageResource(iconRes(pt))
            val radio = item.findViewById<ImageView>(R.id.rankpay_paytype_radio)!!
            radios += pt to radio
            item.setOnClickListener { selected = pt; paintSelected(radios, selected) }
            container.addView(item)
        }
        paintSelected(radios, selected)

        v.findViewById<TextView>(R.id.rankpay_paytype_pay)!!.setOnClickListener {
            // This is read before once runs, so dismiss is only called while the dialog is still
            // showing.
            val wasShowing = dialog.isShowing
            once { SdkLog.i("玩家选择支付方式：$selected"); onPicked(selected) }
            if (wasShowing) dialog.dismiss()
        }
        v.findViewById<TextView>(R.id.rankpay_paytype_close)!!.setOnClickListener {
            val wasShowing = dialog.isShowing
            once(onDismissed)
            if (wasShowing) dialog.dismiss()
        }
        dialog.setOnCancelListener { once(onDismissed) }
        dialog.setOnDismissListener { once(onDismissed) }
        dialog.show()
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_paytype_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun paintSelected(radios: List<Pair<String, ImageView>>, selected: String) {
        radios.forEach { (pt, iv) ->
            iv.setImageResource(if (pt == selected) R.drawable.rankpay_ic_radio_on else R.drawable.rankpay_ic_radio_off)
        }
    }

    /**
     * Three known codes are matched to localized labels, ignoring case. Any other type shows its
     * raw string.
     */
    private fun label(activity: Activity, payType: String): String = when {
        payType.equals("WechatPay_APP", true) -> R.string.rankpay_paytype_wechat
        payType.equals("AliPay_APP", true) -> R.string.rankpay_paytype_alipay
        payType.equals("WechatPay_H5", true) -> R.string.rankpay_paytype_wechat_h5
        else -> null
    }?.let { activity.getString(it) } ?: payType

    /**
     * The first matching check wins, so a type that passes isH5 gets the H5 icon even if it also
     * passes isWechat or isAlipay.
     */
    private fun iconRes(payType: String): Int = when {
        PayType.isH5(payType) -> R.drawable.rankpay_ic_pay_h5
        PayType.isWechat(payType) -> R.drawable.rankpay_ic_pay_wechat
        PayType.isAlipay(payType) -> R.drawable.rankpay_ic_pay_alipay
        else -> R.drawable.rankpay_ic_pay_generic
    }

    /**
     * Divides cents by 100 and formats the result with two decimals under Locale.CHINA. For
     * example, 5 gives 0.05 and 1999 gives 19.99.
     */
    private fun formatAmount(cents: Int): String =
        String.format(Locale.CHINA, "%.2f", cents / 100.0)
}
