package com.ralsanex.paysdk.internal.api

/**
 * 激活上报闸门：同 gameId 且同 packageId 不重复上报。
 */
internal object ActivationGate {

    /** 放行条件：已存标记与当前 gameId/packageId 不一致 → 需要上报。 */
    fun shouldReport(saved: String, gameId: String, packageId: String): Boolean =
        saved != "$gameId|$packageId"

    /** 持久化标记串（`gameId|packageId`）。 */
    fun mark(gameId: String, packageId: String): String = "$gameId|$packageId"
}
