package com.ralsanex.paysdk.model

/** 账单记录 */
data class BillRecord(
    val gameOrderId: String,
    val passOrderId: String,
    val gameId: String,
    val productId: String,
    val amount: Int,
    val status: Int,
    val notifyStatus: Int,
    val deliverStatus: Int,
    val refundStatus: Int,
    val refundAmount: Int,
    val payType: String,
    val createTime: String,
    val payTime: String
) {
    /** 人民币元（整数分 → 保留两位） */
    val amountInYuan: String
        get() = "%.2f".format(amount / 100.0)
}
