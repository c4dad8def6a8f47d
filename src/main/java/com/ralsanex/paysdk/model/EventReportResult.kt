/*
 * Holds accepted and duplicated counts and the rejected events of one report.
 */
package com.ralsanex.paysdk.model

/** 上报结果 */
data class EventReportResult(
    val accepted: Int,
    val duplicated: Int,
    val rejected: List<RejectedEvent>
) {
    /**
     * Lists the rejected events in full only when any exist.
     */
    override fun toString(): String =
        "EventReportResult(accepted=$accepted, duplicated=$duplicated, rejected=${rejected.size}" +
            if (rejected.isEmpty()) ")" else ", detail=$rejected)"
}
