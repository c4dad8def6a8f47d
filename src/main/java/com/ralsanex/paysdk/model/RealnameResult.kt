/*
 * Carries real-name verification data and masks the name and ID number for display; toString
 * prints only the masked forms, and values already containing '*' pass through unchanged.
 */
package com.ralsanex.paysdk.model

/**
 * 实名认证信息。
 *
 * @param realnameStatus 实名状态，1=已实名认证
 * @param realName       真实姓名
 * @param idCardNo       身份证号
 */
data class RealnameResult(
    val realnameStatus: Int,
    val realName: String,
    val idCardNo: String
) {
    /** 是否已完成实名（status==1）。 */
    val done: Boolean get() = realnameStatus == LoginResult.REALNAME_DONE

    /** 姓名脱敏展示（已脱敏过的情况下不会二次处理） */
    val displayName: String get() = maskName(realName)

    /** 身份证号脱敏展示 */
    val displayIdCard: String get() = maskIdCard(idCardNo)

    override fun toString(): String =
        "RealnameResult(realnameStatus=$realnameStatus, realName=${displayName}, idCardNo=${displayIdCard})"

    companion object {
        private fun maskName(v: String): String {
            if (v.isEmpty()) return v
            if (v.contains('*')) return v // 已脱敏
            // Keeps the first character and puts at least one star after it: "AB" gives "A*", and
            // "A" also gives "A*".
            return v.take(1) + "*".repeat((v.length - 1).coerceAtLeast(1))
        }

        private fun maskIdCard(v: String): String {
            if (v.isEmpty()) return v
            if (v.contains('*')) return v // 已脱敏
            if (v.length <= 10) return "****"
            // Keeps the first six and last four characters around four stars.
            return v.take(6) + "****" + v.takeLast(4)
        }
    }
}
