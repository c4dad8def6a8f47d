/*
 * Holds one cashier response as plain strings, with "" for any field that was absent; the
 * payment-kind flags are derived from these fields on each read.
 */
package com.ralsanex.paysdk.pay

import com.ralsanex.paysdk.model.PayType

/**
 * 解析后的收银参数 — 微信 AppId/PartnerId/PrepayId/Sign/NonceStr/Timestamp /
 * 支付宝 orderInfo / H5 payUrl
 */
class CashierParams(
    val payType: String,
    /** 服务端原文（解析失败时仍可用于打印与兜底） */
    val raw: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    /** 服务端下发的微信 Req 签名字段 */
    val paySign: String,
    /** 支付宝 orderInfo */
    val alipayOrderInfo: String,
    /** H5 直跳 URL */
    val h5Url: String
) {
    /**
     * The flags can overlap: with both prepayId and alipayOrderInfo set, isWechat and isAlipay are
     * both true and isH5 is false.
     */
    val isWechat: Boolean
        get() = prepayId.isNotEmpty() || (PayType.isWechat(payType) && h5Url.isEmpty())
    val isAlipay: Boolean
        get() = alipayOrderInfo.isNotEmpty()
    val isH5: Boolean
        get() = h5Url.isNotEmpty() && prepayId.isEmpty() && alipayOrderInfo.isEmpty()

    /**
     * It prints only a 12-character prefix of prepayId and 40 characters of h5Url, and leaves out
     * the sign and order info.
     */
    override fun toString(): String =
        "CashierParams(payType=$payType, appId=$appId, prepayId=${prepayId.take(12)}, h5=${h5Url.take(40)})"
}
