/*
 * Contract for a visibility source: attach starts tracking, listeners run when visibility changes,
 * and visible gives the current state.
 */
package com.ralsanex.paysdk.internal

/**
 * 前后台判定接口
 */
internal interface ForegroundState {
    fun attach(): Boolean

    fun addOnChanged(listener: () -> Unit)

    fun removeOnChanged(listener: () -> Unit)

    /**
     * true = 前台可见；false = 在后台。
     */
    val visible: Boolean
}
