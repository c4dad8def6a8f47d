package com.ralsanex.paysdk.internal.net

/**
 * 服务器响应 `code` 的成功判定：去除首尾空白后大小写不敏感比较，
 * 非成功标识的取值均不算成功。
 */
object ApiResult {

    /** 成功标识集合（大小写不敏感）。 */
    private val SUCCESS_CODES = setOf("succ")

    /** 统一判成功。 */
    fun isSuccessCode(code: String): Boolean =
        code.trim().lowercase() in SUCCESS_CODES
}
