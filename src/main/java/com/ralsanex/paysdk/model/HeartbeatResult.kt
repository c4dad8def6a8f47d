package com.ralsanex.paysdk.model

/** 心跳结果 */
data class HeartbeatResult(
    val heartbeatIntervalSeconds: Int,
    val onlineSecondsToday: Long,
    val serverTime: Long
)
