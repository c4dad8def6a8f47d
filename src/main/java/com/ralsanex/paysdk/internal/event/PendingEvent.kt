package com.ralsanex.paysdk.internal.event

/** 待上报事件（入库字段）。 */
data class PendingEvent(
    val reportNo: String,                  // 上报批次标识
    val eventCode: String,                 // 事件标识
    val eventTime: Long,                   // 发生时间
    val serverId: String = "",             // 区服（可选）
    val roleId: String = "",               // 角色 ID（可选）
    val eventData: String = "",            // 事件自定义参数（可选）
)
