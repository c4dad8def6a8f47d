/*
 * Carries optional order parameters through a cleanup path. normalized trims the text fields,
 * filledFrom fills an empty serverId or productName from product data, and missingRequired then
 * checks the required fields. Trimming first lets a whitespace-only value count as empty for the
 * later steps. unsignedFields and summary derive request extras and a log line from the same
 * values.
 */
package com.ralsanex.paysdk.model

/**
 * 下单的扩展参数。
 *
 * 全部字段可选，默认为空串。
 */
data class OrderOptions(
    val serverId: String = "",
    val roleId: String = "",
    val productName: String = "",
    val productDescription: String = "",
    val ext: String = "",
) {
    /** 去掉首尾空白后的副本；ext 原样保留。 */
    internal fun normalized(): OrderOptions = OrderOptions(
        serverId = serverId.trim(),
        roleId = roleId.trim(),
        productName = productName.trim(),
        productDescription = productDescription.trim(),
        ext = ext,
    )

    /**
     * 用商品接口返回兜底：[serverIdFromProduct] 填补空 serverId，
     * [nameFromProduct] 填补空 productName。
     */
    internal fun filledFrom(serverIdFromProduct: String, nameFromProduct: String) = copy(
        serverId = serverId.ifEmpty { serverIdFromProduct },
        productName = productName.ifEmpty { nameFromProduct },
    )

    /** create 阶段必填校验。返回缺失字段名，全部齐时返回 null。 */
    internal fun missingRequired(): String? = when {
        // The checks run in a fixed order and report only the first gap, so with serverId and
        // roleId both empty the result is "serverId".
        serverId.isEmpty() -> "serverId"
        roleId.isEmpty() -> "roleId"
        productName.isEmpty() -> "productName"
        else -> null
    }

    /** 非空的 productName / roleId / productDescription，不进签名。 */
    internal fun unsignedFields(): Map<String, String> = buildMap {
        // Empty fields are left out of the map rather than sent as empty strings, and serverId and
        // ext never appear here.
        if (productName.isNotEmpty()) put("productName", productName)
        if (roleId.isNotEmpty()) put("roleId", roleId)
        if (productDescription.isNotEmpty()) put("productDescription", productDescription)
    }

    /** 用长度指纹而不是值：便于排障又不留明文。 */
    internal fun summary(): String =
        "serverId=${serverId.length} roleId=${roleId.length} productName=${productName.length} " +
                "desc=${productDescription.length} ext=${ext.length}"
}
