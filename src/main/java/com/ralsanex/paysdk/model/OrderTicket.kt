package com.ralsanex.paysdk.model

/**
 * create 已签的票据。签名字段 `sign` 单独返回。
 */
data class OrderTicket(
    val gameOrderId: String,
    val passOrderId: String,
    val payParamRaw: String,
    val sign: String,
)
