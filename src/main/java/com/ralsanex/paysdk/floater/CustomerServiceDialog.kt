/*
 * Shows a dialog that gets a QR code URL from a caller-supplied loader, downloads the image and
 * switches between a status text and the image. Both public entry points pass a different
 * repository call into one shared routine. That routine keeps local flags for liveness and
 * in-flight loading, plus handles to the pending network and image requests. Dismissing the dialog
 * clears liveness and cancels both handles, so late callbacks change nothing. After a failure the
 * status text stays clickable, and tapping it runs the same load again.
 */
package com.ralsanex.paysdk.floater

import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.api.CustomerRepository
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.util.RemoteImage
import com.ralsanex.paysdk.internal.util.RemoteImageCall
import com.ralsanex.paysdk.internal.util.SdkLog

/** 客服对话框：展示接口下发的二维码。 */
internal object CustomerServiceDialog {

    /** 专属客服二维码（[CustomerRepository.qrcode]）。 */
    fun show(activity: Activity, customer: CustomerRepository) {
        showInternal(activity) { callback -> customer.qrcode(callback) }
    }

    /** 技术客服二维码（[CustomerRepository.techQrcode]）。 */
    fun showTechService(activity: Activity, customer: CustomerRepository) {
        showInternal(activity) { callback -> customer.techQrcode(callback) }
    }

    /**
     * @param qrcodeLoader 二维码地址拉取入口（专属客服/技术客服共用同一套弹窗与状态机）
     */
    private fun showInternal(
        activity: Activity,
        qrcodeLoader: (SdkCallback<String>) -> NetCall,
    ) {
        // A finishing activity gets no dialog at all, and nothing is fetched.
        if (activity.isFinishing) return
        val content = LayoutInflater.from(activity)
            .inflate(R.layout.rankpaysdk_dialog_customer_service, null, false)
        val dialog = AlertDialog.Builder(activity, R.style.RankPay_Dialog)
            .setView(content, 0, 0, 0, 0)
            .setCancelable(true)
            .create()

        val imageView = content.findViewById<ImageView>(R.id.rankpay_customer_image)!!
        val statusView = content.findViewById<TextView>(R.id.rankpay_customer_status)!!
        content.findViewById<TextView>(R.id.rankpay_customer_close)!!
            .setOnClickListener { dialog.dismiss() }

        // alive turns false on dismissal; loading blocks a second request while one is running,
        // for example after repeated taps on the retry text.
        var alive = true
        var loading = false
        var pendingCall: NetCall? = null
        var pendingImage: RemoteImageCall? = null
        dialog.setOnDismissListener {
            alive = false
            pendingCall?.cancel()
            pendingImage?.cancel()
            pendingCall = null
            pendingImage = null
        }

        // 失败后不自动重试：点击状态文案重新加载
        fun startLoad() {
            if (!alive || loading) return
            loading = true
            showStatus(imageView, statusView, activity, R.string.rankpay_customer_loading, clickable = false)
            // The returned call is kept so that dismissal can cancel it.
            pendingCall = qrcodeLoader(SdkCallback.of(
                onOk = { url ->
                    if (!alive || activity.isFinishing) return@of
                    if (url.isEmpty()) {
                        loading = false
                        showStatus(imageView, statusView, activity, R.string.rankpay_customer_not_configured, clickable = false)
                    } else {
                        pendingImage = RemoteImage.load(url) { bitmap ->
                            loading = false
                            if (!alive || activity.isFinishing) return@load
                            if (bitmap != null) {
                                showQrcode(statusView, imageView, bitmap)
                            } else {
                                showStatus(imageView, statusView, activity, R.string.rankpay_customer_load_failed, clickable = true)
                            }
                        }
                    }
                },
                onErr = { e: SdkException ->
                    loading = false
                    if (alive) {
                        SdkLog.w("customer qrcode 拉取失败: ${e.code}")
                        showStatus(imageView, statusView, activity, R.string.rankpay_customer_load_failed, clickable = true)
                    }
                },
            ))
        }

        // Taps only matter while showStatus has left the text clickable, which happens only after
        // a failure.
        statusView.setOnClickListener { startLoad() }

        dialog.show()
        // The width is a fixed dimension resource, and the height wraps the content.
        dialog.window?.setLayout(
            activity.resources.getDimensionPixelSize(R.dimen.rankpay_customer_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        startLoad()
    }

    private fun showStatus(
        imageView: ImageView,
        statusView: TextView,
        activity: Activity,
        messageRes: Int,
        clickable: Boolean,
    ) {
        // Clearing the bitmap drops any earlier QR image when the view falls back to a status
        // message.
        imageView.visibility = View.GONE
        imageView.setImageBitmap(null)
        statusView.visibility = View.VISIBLE
        statusView.text = activity.getString(messageRes)
        statusView.isClickable = clickable
    }

    private fun showQrcode(statusView: TextView, imageView: ImageView, bitmap: Bitmap) {
        statusView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        imageView.setImageBitmap(bitmap)
    }
}
