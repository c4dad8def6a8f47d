package com.ralsanex.paysdk.model

/**
 * 广告位业务 DTO。
 */
data class AdSlot(
    // 广告位主键
    val id: String,
    // 所属游戏 ID
    val gameId: String,
    // 广告类型
    val adType: String,
    // 广告代码位 ID
    val codeId: String,
    // 广告位 ID
    val slotId: String,
    // 奖励名称
    val rewardName: String,
    // 奖励数量（字符串）
    val rewardAmount: String,
    // 单价
    val unitPrice: Int,
    // 状态
    val status: Int
)
