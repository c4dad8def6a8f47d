package com.ralsanex.paysdk.model

/**
 * 激活结果（业务语义 DTO）。
 */
data class ActivationResult(
    /** 游戏 ID */
    val gameId: String,
    /** 客服信息 */
    val kf: String,
    /** 是否允许微信登录 */
    val openWechatLogin: Boolean,
    /** 是否首次打开 */
    val isFirstOpen: Boolean,
    /** 支持的支付方式代码列表 */
    val payTypes: List<String>
)
