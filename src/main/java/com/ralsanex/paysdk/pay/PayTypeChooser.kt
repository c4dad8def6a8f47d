/*
 * Turns the server's channel list into the channels to offer, with known channels first, then
 * unknown ones, then a launchable filter.
 */
package com.ralsanex.paysdk.pay

import java.util.Locale

/**
 * 渠道决议：服务端返回的渠道去空去重后，已知渠道按固定顺序在前、其余按服务端顺序在后；
 * 服务端未返回时使用默认候选；最后只保留可拉起的渠道。
 */
object PayTypeChooser {
    /** 已知渠道及其排序。 */
    private val KNOWN = listOf(
        "WechatPay_APP",
        "AliPay_APP",
        "WechatPay_H5",
    )

    /** 服务端未返回渠道时默认：AliPay_APP -> WechatPay_H5。 */
    private val DEFAULT = listOf(
        "AliPay_APP",
        "WechatPay_H5",
    )

    fun resolve(channelTypes: List<String>, launchable: (String) -> Boolean): List<String> {
        val distinctValid = channelTypes
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }
        val ordered = if (distinctValid.isEmpty()) {
            DEFAULT
        } else {
            // Known channels come back in KNOWN's order and spelling, so ["WechatPay_H5", "x",
            // "AliPay_APP"] becomes AliPay_APP, WechatPay_H5, x.
            val knownByServerOrder = KNOWN.filter { known -> distinctValid.any { it.equals(known, true) } }
            val unknownByServerOrder = distinctValid.filter { candidate -> KNOWN.none { it.equals(candidate, true) } }
            knownByServerOrder + unknownByServerOrder
        }
        // DEFAULT is filtered too, and the result is empty when nothing is launchable.
        return ordered.filter(launchable)
    }
}
