package com.ralsanex.paysdk.model

data class PayResult(
    val gameOrderId: String,
    val productId: String,
    val amount: Int,
    val payType: String,
    val status: OrderStatus,
    val payTime: String
) {
    override fun toString(): String = "PayResult(gameOrderId=$gameOrderId, productId=$productId, amount=$amount, payType=$payType, status=$status, payTime=$payTime)"
}
