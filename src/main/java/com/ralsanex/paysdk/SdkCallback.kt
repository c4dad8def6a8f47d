/*
 * Defines the result callback used by RankPaySdk operations. dispatchSuccess and dispatchFailure
 * go through Main.post. A dispatch made on the main thread therefore calls onSuccess or onFailure
 * synchronously, before the dispatch returns. A dispatch from any other thread is queued to the
 * main handler instead. The companion's factories build instances from lambdas or ignore both
 * outcomes.
 */
package com.ralsanex.paysdk

/**
 * Result callback for SDK operations. Both methods are invoked on the
 * main thread when dispatched through [dispatchSuccess] / [dispatchFailure].
 *
 * <p>Build one with {@link #of(Function1, Function1)} or use
 * {@link #noop()} for fire-and-forget.
 */
abstract class SdkCallback<T> {

    /** Invoked on the main thread after a successful operation. / 操作成功后在主线程回调。 */
    abstract fun onSuccess(result: T)

    /**
     * Invoked on the main thread when the operation failed or was cancelled.
     * Inspect {@link SdkException#getCode()} for the error code.
     * 操作失败或用户取消时在主线程回调。请按 {@link SdkException#getCode()} 分支。
     */
    abstract fun onFailure(error: SdkException)

    /** Dispatch [result] to {@link #onSuccess} on the main thread. / 派发到主线程 onSuccess。 */
    fun dispatchSuccess(result: T) = Main.post { onSuccess(result) }

    /** Dispatch [error] to {@link #onFailure} on the main thread. / 派发到主线程 onFailure。 */
    fun dispatchFailure(error: SdkException) = Main.post { onFailure(error) }

    companion object {

        /**
         * Build a callback from two lambdas; the failure lambda defaults to
         * doing nothing.
         * 用两个 lambda 构造回调，失败分支默认什么都不做。
         */
        @JvmStatic
        fun <T> of(
            onOk: (T) -> Unit,
            onErr: (SdkException) -> Unit = { },
        ): SdkCallback<T> = object : SdkCallback<T>() {
            // Each override only forwards to its captured lambda, so the caller's lambdas run
            // wherever the dispatch method sent them.
            override fun onSuccess(result: T) = onOk(result)
            override fun onFailure(error: SdkException) = onErr(error)
        }

        /**
         * No-op callback — for when the caller doesn't care about the result.
         * 空回调 — 调用方不关心结果时用。
         */
        @JvmStatic
        fun <T> noop(): SdkCallback<T> = object : SdkCallback<T>() {
            override fun onSuccess(result: T) = Unit
            override fun onFailure(error: SdkException) = Unit
        }
    }
}
