/*
 * Shared repository helpers: a builder for PROTOCOL-category parse errors, and an adapter that
 * turns a typed callback into one taking raw JsonElement data. Repositories hand the adapter to
 * NetEngine.send. On success it maps the data, runs the after-hook, then dispatches. Failures pass
 * straight through.
 */
package com.ralsanex.paysdk.internal.api

import com.google.gson.JsonElement
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.util.SdkLog

/** 服务端响应中缺少必要字段时的解析失败（[SdkErrorCategory.PROTOCOL]）。 */
internal fun missingData(what: String): SdkException =
    SdkException("SDK_PARSE_ERROR", "服务端返回结构异常：缺少 $what", SdkErrorCategory.PROTOCOL)

/**
 * 把 `SdkCallback<T>` 适配成接收原始 data 的 `SdkCallback<JsonElement>`：用 [mapper] 把 data 归一成 T，
 * 再 dispatch；映射抛 [SdkException]/其它异常则统一当作失败分发。
 *
 * [after] 在归一成功后、对外分发成功之前执行，用于"结果缓存到会话"等副作用。
 * [after] 抛出的异常只记日志、不影响成功分发。
 */
internal fun <T> mapCallback(
    callback: SdkCallback<T>,
    mapper: (JsonElement) -> T,
    after: (T) -> Unit = {},
): SdkCallback<JsonElement> = object : SdkCallback<JsonElement>() {
    override fun onSuccess(result: JsonElement) {
        // An SdkException thrown by the mapper keeps its own code and category. Any other
        // Exception is wrapped by fromThrowable, and Errors are not caught.
        val mapped: T = try {
            mapper(result)
        } catch (e: SdkException) {
            callback.dispatchFailure(e); return
        } catch (e: Exception) {
            callback.dispatchFailure(SdkException.fromThrowable(e)); return
        }
        try {
            after(mapped)
        } catch (e: Exception) {
            // 副作用失败不影响已归一的成功结果；记日志后照常向上回成功。
            SdkLog.e("after-hook failed: ${e.javaClass.simpleName}", e)
        }
        callback.dispatchSuccess(mapped)
    }

    override fun onFailure(error: SdkException) = callback.dispatchFailure(error)
}
