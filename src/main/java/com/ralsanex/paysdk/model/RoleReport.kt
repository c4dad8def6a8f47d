/*
 * Holds one role's context as strings. normalized trims every string field. missingRequired and
 * invalidField then check the values they are given, so untrimmed whitespace counts toward length
 * limits and fails the digit check. wireValues and summary turn the record into output: an ordered
 * map, or a text with field lengths only.
 */
package com.ralsanex.paysdk.model

/**
 * 角色上下文上报数据。
 */
data class RoleReport(
    val serverId: String = "",
    val roleId: String = "",
    val serverName: String = "",
    val roleName: String = "",
    val level: String = "",
    val vipLevel: String = "",
    val combatPower: String = "",
    val guildId: String = "",
    val guildName: String = "",
    val loginReport: Boolean = false,
    val reqId: String = "",
) {
    /** 去首尾空白后的规范化副本。 */
    internal fun normalized(): RoleReport = copy(
        serverId = serverId.trim(),
        roleId = roleId.trim(),
        serverName = serverName.trim(),
        roleName = roleName.trim(),
        level = level.trim(),
        vipLevel = vipLevel.trim(),
        combatPower = combatPower.trim(),
        guildId = guildId.trim(),
        guildName = guildName.trim(),
        reqId = reqId.trim(),
    )

    /** 必填字段缺失时返回字段名，否则 null。 */
    internal fun missingRequired(): String? = when {
        // serverId is checked before roleId, so when both are empty only "serverId" is returned.
        serverId.isEmpty() -> "serverId"
        roleId.isEmpty() -> "roleId"
        else -> null
    }

    /** 字段校验：超长或非数字时返回带中文说明的失败原因，否则 null。 */
    internal fun invalidField(): String? {
        // Each group returns on its first failure, and the groups run in this order: IDs, then
        // names, then numbers. Only one problem is reported per call.
        listOf("serverId" to serverId, "roleId" to roleId, "guildId" to guildId).forEach { (name, v) ->
            if (v.length > ID_LIMIT) return "$name 超过 $ID_LIMIT 个字符（当前 ${v.length}）"
        }
        listOf("serverName" to serverName, "roleName" to roleName, "guildName" to guildName).forEach { (name, v) ->
            if (v.length > NAME_LIMIT) return "$name 超过 $NAME_LIMIT 个字符（当前 ${v.length}）"
        }
        // Empty numeric fields are skipped, so they are optional; only non-empty ones must pass
        // both checks.
        listOf("level" to level, "vipLevel" to vipLevel, "combatPower" to combatPower).forEach { (name, v) ->
            if (v.isEmpty()) return@forEach
            // Only ASCII digits pass. Values such as "-1", "1.5" or " 5" are rejected here.
            if (v.any { it !in '0'..'9' }) return "$name 必须是非负整数（当前值「$v」）"
            // The length check runs after the digit check. So "12a" always gets the digit message,
            // while a 20-digit value like "12345678901234567890" fails here.
            if (v.length > MAX_DIGITS) return "$name 超出可记录范围（最多 $MAX_DIGITS 位）"
        }
        return null
    }

    /** 按固定顺序输出的键值；loginReport 为 false 时输出空串。 */
    internal fun wireValues(): Map<String, String> = linkedMapOf(
        "serverId" to serverId,
        "roleId" to roleId,
        "serverName" to serverName,
        "roleName" to roleName,
        "level" to level,
        "vipLevel" to vipLevel,
        "combatPower" to combatPower,
        "guildId" to guildId,
        "guildName" to guildName,
        "loginReport" to if (loginReport) "true" else "",
        "reqId" to reqId,
    )

    /** 仅包含各字段长度，不含原文。 */
    internal fun summary(): String =
        "serverId=${serverId.length} roleId=${roleId.length} level=${level.length} " +
            "vip=${vipLevel.length} power=${combatPower.length} guild=${guildId.length}/${guildName.length} " +
            "loginReport=$loginReport reqId=${reqId.length}"

    companion object {
        private const val ID_LIMIT = 64
        private const val NAME_LIMIT = 128
        private const val MAX_DIGITS = 19
    }
}
