package com.ralsanex.paysdk.model

/**
 * 商品信息。
 */
data class ProductInfo(
    /** 商品 id */
    val productId: String,
    /** 游戏 id */
    val gameId: String,
    /** 服务器 id */
    val serverId: String,
    /** 商品名称 */
    val productName: String,
    /** 商品金额，单位：分 */
    val amount: Int,
    /** 商品显示货币种类 */
    val currency: String,
    /** 商品状态 */
    val status: Int,
    /** 扩展字段 */
    val ext: String
) {
    /** 按元显示，保留两位小数，例如 3000 分 -> "30.00" */
    val amountInYuan: String
        get() = "%.2f".format(amount / 100.0)
}
