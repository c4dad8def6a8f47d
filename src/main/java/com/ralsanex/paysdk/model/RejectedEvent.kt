package com.ralsanex.paysdk.model

/**
 * 一次被拒绝的事件上报记录。
 *
 * @param reportNo  上报编号
 * @param eventCode 事件代码
 * @param reason    拒绝原因
 */
data class RejectedEvent(
    val reportNo: String,
    val eventCode: String,
    val reason: String
)
