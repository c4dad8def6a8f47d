/*
 * Shows bill records in a dialog and loads them one page at a time from the repository. The paging
 * state lives in local variables inside show(), and the nested functions capture it. load()
 * fetches a page, appends its rows and decides whether more remain. A failure marks an error and
 * remembers which page failed. loadNext() runs on a footer click or when the list scrolls near its
 * bottom. refreshFooter() updates the footer and the empty view after every state change.
 */
package com.ralsanex.paysdk.floater

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.internal.api.BillRepository
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.BillRecord
import com.ralsanex.paysdk.model.PayType

/**
 * 账单记录弹层：分页加载，滑动至底部或点击底栏加载下一页，失败后可点击底栏重试。
 */
internal object BillRecordsDialog {

    fun show(activity: Activity, bill: BillRepository) {
        if (activity.isFinishing) return

        val view = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_bills, null, false)
        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(view, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        val listLayout = view.findViewById<LinearLayout>(R.id.rankpay_bills_list)!!
        val scrollView = view.findViewById<ScrollView>(R.id.rankpay_bills_scroll)!!
        val empty = view.findViewById<TextView>(R.id.rankpay_bills_empty)!!
        val footer = view.findViewById<TextView>(R.id.rankpay_bills_footer)!!
        view.findViewById<TextView>(R.id.rankpay_bills_close)!!.setOnClickListener { dialog.dismiss() }

        val inflater = LayoutInflater.from(activity)
        // 距底部阈值（≈48dp）内视为到底
        val threshold = (48 * activity.resources.displayMetrics.density).toInt()
        val pageSize = bill.pageSize
        // Last page loaded successfully, or 0 before the first page.
        var page = 0
        // Number of records appended so far, which is compared against the server total.
        var total = 0
        var loading = false
        var finished = false
        var errored = false
        // Read only after a failure, and holds the page that failed so a retry asks for it again.
        var nextPage = 1

        fun refreshFooter() {
            // The footer is clickable only when no request is running and either a retry or
            // another page is possible.
            footer.isClickable = !loading && (errored || !finished)
            footer.text = when {
                loading -> activity.getString(R.string.rankpay_bills_loading)
                errored -> activity.getString(R.string.rankpay_bills_load_failed)
                // When nothing was loaded, the footer text is blank and the empty view below is
                // shown instead.
                finished -> if (total > 0) activity.getString(R.string.rankpay_bills_no_more) else ""
                else -> activity.getString(R.string.rankpay_bills_load_more)
            }
            empty.visibility = if (!loading && !errored && total == 0 && finished)
                View.VISIBLE else View.GONE
        }

        fun appendItem(record: BillRecord) {
            listLayout.addView(renderItem(inflater, activity, record))
        }

        fun load(targetPage: Int) {
            // Stops repeated scroll events from starting overlapping requests.
            if (loading) return
            loading = true
            errored = false
            refreshFooter()
            bill.list(
                targetPage,
                SdkCallback.of({ p ->
                    if (activity.isFinishing) return@of
                    loading = false
                    page = targetPage
                    p.records.forEach(::appendItem)
                    total += p.records.size
                    // A short page ends the list. A non-negative server total or a positive page
                    // count can also end it. For example, with pageSize 20, a full page that
                    // brings total to 40 with p.total 40 is finished.
                    finished = p.records.size < pageSize ||
                            (p.total >= 0 && total >= p.total) ||
                            (p.totalPages > 0 && targetPage >= p.totalPages)
                    refreshFooter()
                }, { e ->
                    loading = false
                    errored = true
                    nextPage = targetPage
                    // Cleared so that loadNext() passes its guard and can retry.
                    finished = false
                    SdkLog.w("账单加载失败 page=$targetPage: ${e.code}")
                    refreshFooter()
                }),
            )
        }

        fun loadNext() {
            if (loading || (finished && !errored)) return
            // For example, if page 2 loaded and page 3 failed, then nextPage is 3 and the retry
            // loads 3. Otherwise the next page is page + 1.
            load(if (errored) nextPage else page + 1)
        }

        footer.setOnClickListener { loadNext() }
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val child = scrollView.getChildAt(0) ?: return@setOnScrollChangeListener
            // For example, a child height of 2000, scrollY of 1400 and a view height of 500 leave
            // 100 px, which is within a 144 px threshold, so the next page loads.
            if (child.height - scrollY - scrollView.height <= threshold) loadNext()
        }

        refreshFooter()
        dialog.show()
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_bills_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        // The first request comes after the dialog is shown, and pages are numbered from 1.
        load(1)
    }

    /** 渲染单条账单：金额 + 状态 + 支付方式 + 时间 + 单号。 */
    private fun renderItem(
        inflater: LayoutInflater,
        activity: Activity,
        record: BillRecord,
    ): View {
        val item = inflater.inflate(R.layout.rankpaysdk_view_bill_item, null, false)
        item.findViewById<TextView>(R.id.rankpay_bill_amount)!!.text =
            activity.getString(R.string.rankpay_bills_amount, record.amountInYuan)
        item.findViewById<TextView>(R.id.rankpay_bill_status)!!.text = statusLabel(activity, record.status)
        item.findViewById<TextView>(R.id.rankpay_bill_paytype)!!.text = payTypeLabel(activity, record.payType)
        // Uses the creation time when the pay time is empty.
        item.findViewById<TextView>(R.id.rankpay_bill_time)!!.text =
            record.payTime.ifEmpty { record.createTime }
        item.findViewById<TextView>(R.id.rankpay_bill_order_no)!!.text =
            activity.getString(R.string.rankpay_bills_order_no, record.gameOrderId)
        return item
    }

    /**
     * Only statuses 0, 1, 4 and 5 have their own labels. Any other value makes the elvis return
     * the unknown label early.
     */
    private fun statusLabel(activity: Activity, status: Int): String { return activity.getString(
        when (status) {
            0 -> R.string.rankpay_bills_status_unpaid
            1 -> R.string.rankpay_bills_status_paid
            4 -> R.string.rankpay_bills_status_refunded
            5 -> R.string.rankpay_bills_status_closed
            else -> null
        } ?: return activity.getString(R.string.rankpay_bills_status_unknown),
    ) }

    /**
     * An empty pay type gives a blank label, and an unrecognised value is shown as is.
     */
    private fun payTypeLabel(activity: Activity, payType: String): String = when {
        payType.isEmpty() -> ""
        PayType.isWechat(payType) -> activity.getString(R.string.rankpay_paytype_wechat)
        PayType.isAlipay(payType) -> activity.getString(R.string.rankpay_paytype_alipay)
        else -> payType
    }
}
