package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.OrderTicket

/**
 * 支付编排层对「订单域」的依赖面。所有方法均为异步，返回的 [NetCall] 是可取消句柄。
 */
internal interface PayOrderSource {
    /** 下单（异步）。 */
    fun createOrder(
        productId: String,
        amount: Int,
        payType: String,
        rawOptions: OrderOptions,
        callback: SdkCallback<OrderTicket>,
    ): NetCall

    /** 以已有订单号重新拉起支付（异步）。 */
    fun relaunchPay(
        gameOrderId: String,
        payType: String,
        callback: SdkCallback<OrderTicket>,
    ): NetCall

    /** 查询订单状态（异步）。 */
    fun queryOrder(
        gameOrderId: String,
        callback: SdkCallback<OrderInfo>,
    ): NetCall
}
