package com.ralsanex.paysdk.model

/**
 * 广告上报回执（业务语义 DTO）。
 */
data class AdReportResult(
    // 上报记录 ID
    val reportId: String,
    // 上报流水号
    val reportNo: String,
    // 是否为重复上报
    val duplicate: Boolean
)
