/*
 * Maps numeric order status codes to an enum and derives paid and terminal flags from each status.
 */
package com.ralsanex.paysdk.model

import com.ralsanex.paysdk.internal.util.Json

/**
 * 订单状态。
 */
enum class OrderStatus(val value: Int) {
    UNPAID(0),
    PAID(1),
    NOTIFIED(2),
    NOTIFY_FAILED(3),
    CANCELLED(4),
    UNKNOWN(-1);

    /** 是否进入"已支付"形态。NOTIFY_FAILED 也算已付款。 */
    val paid: Boolean get() = this == PAID || this == NOTIFIED || this == NOTIFY_FAILED

    /** 是否终态：已支付或已取消。 */
    val terminal: Boolean get() = paid || this == CANCELLED

    companion object {
        /** 按数值匹配状态，无法识别时返回 UNKNOWN。 */
        @JvmStatic
        fun of(raw: Any?): OrderStatus {
            val n = Json.toInt(raw, UNKNOWN.value)
            // Any code with no matching entry, such as 7, falls back to UNKNOWN.
            return entries.firstOrNull { it.value == n } ?: UNKNOWN
        }
    }
}
