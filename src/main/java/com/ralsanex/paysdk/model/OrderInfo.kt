package com.ralsanex.paysdk.model

/**
 * 订单查询结果。
 */
data class OrderInfo(
    val gameOrderId: String,
    val passOrderId: String,
    val productId: String,
    val amount: Int,
    val status: OrderStatus,
    val notifyCount: Int,
    val createTime: String,
    val payTime: String,
)
