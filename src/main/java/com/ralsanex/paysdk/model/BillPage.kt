package com.ralsanex.paysdk.model

/** 账单分页响应 */
data class BillPage(
    val records: List<BillRecord>,
    val total: Int,
    val totalPages: Int,
    val pageIndex: Int,
    val pageSize: Int
)
