/*
 * Defines the pay-type strings and classifies any pay-type string by its prefix or suffix.
 */
package com.ralsanex.paysdk.model

/**
 * 支付方式常量。
 */
object PayType {
    const val ALIPAY_APP = "AliPay_APP"
    const val WECHAT_APP = "WechatPay_APP"
    const val WECHAT_H5  = "WechatPay_H5"

    val ALL = listOf(WECHAT_APP, ALIPAY_APP, WECHAT_H5)

    @JvmStatic
    fun isWechat(value: String): Boolean = value.startsWith("WechatPay")
    @JvmStatic
    fun isAlipay(value: String): Boolean = value.startsWith("AliPay")
    @JvmStatic
    fun isH5(value: String): Boolean = value.endsWith("_H5") || value.endsWith("_WAP")
}
