package com.ralsanex.paysdk.model

/**
 * Token 校验结果。
 */
data class TokenCheckResult(
    val valid: Boolean,
    val token: String,
    val expireTime: String,
    val reason: String,
)
