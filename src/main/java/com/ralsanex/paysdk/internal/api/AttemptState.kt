/*
 * Names the nine states an observer can see for one payment attempt.
 */
package com.ralsanex.paysdk.internal.api

/**
 * 单次支付尝试的观察状态。
 */
enum class AttemptState {
    RENEWING,
    CREATING,
    RELAUNCHING,
    LAUNCHING,
    POLLING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    SUPERSEDED,
}
