package com.ralsanex.paysdk.model

/** 可上报事件字典项 */
data class EventDictItem(
    val eventCode: String,
    val eventName: String,
    val triggerTiming: String,
    val fieldSchema: String,
    val postbackTarget: String,
    val status: Int,
    val version: Int
)
