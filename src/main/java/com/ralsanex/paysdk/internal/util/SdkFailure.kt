package com.ralsanex.paysdk.internal.util

import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException

/**
 * SDK 内部对 errors 的统一构造。
 */
internal object SdkFailure {

    /**
     * 关键字段为空 / 缺失（服务端返回结构异常）。
     *
     * 消息前缀统一为 "服务端返回结构异常：缺少 " 以便日志归组。
     */
    fun missingData(what: String): SdkException =
        SdkException(
            code = "SDK_PARSE_ERROR",
            message = "服务端返回结构异常：缺少 $what",
            category = SdkErrorCategory.PROTOCOL,
        )
}
