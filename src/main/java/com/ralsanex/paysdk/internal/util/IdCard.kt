/*
 * Checks ID numbers and names locally, with no network call. isValid normalizes the input and then
 * picks a rule by length. 18 characters need 17 digits, a matching check character and a valid
 * birth date; 15 need all digits and a valid birth date. birthDateOk serves both lengths, given
 * where the year starts and how many digits it has.
 */
package com.ralsanex.paysdk.internal.util

import java.util.Calendar

/**
 * 身份证与姓名本地校验。
 *
 * - 姓名：汉字（含 · 分段）或英文（含 space / dot / apostrophe / hyphen 分段）。
 * - 身份证：
 *     - 18 位：加权 11 位校验 + 出生日期合法。
 *     - 15 位：仅校验出生日期合法（无校验码算法）。
 *     - 其它长度一律判为非法。
 */
internal object IdCard {

    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private val CHECK_CODES = "10X98765432"

    fun isValid(raw: String): Boolean {
        val value = normalize(raw)
        return when (value.length) {
            // The digit test must run first, because checkCharOk turns each of the first 17
            // characters into a number by subtracting '0'.
            18 -> value.substring(0, 17).all { it in '0'..'9' } && checkCharOk(value) && birthDateOk(value, 6, 4)
            15 -> value.all { it in '0'..'9' } && birthDateOk(value, 6, 2)
            else -> false
        }
    }

    fun isValidName(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 50) return false
        return value.matches(Regex("^[\\u4e00-\\u9fa5]{1,30}(?:[·][\\u4e00-\\u9fa5]{1,30}){0,10}$")) ||
            value.matches(Regex("^[A-Za-z]{1,30}(?:[ .'-][A-Za-z]{1,30}){0,10}$"))
    }

    /**
     * Drops ASCII and full-width spaces and uppercases, so a trailing lowercase x is compared as
     * X.
     */
    fun normalize(raw: String): String =
        raw.replace(" ", "").replace("　", "").trim().uppercase()

    private fun checkCharOk(value: String): Boolean {
        val ch = value[17]
        if (ch != 'X' && ch !in '0'..'9') return false
        var sum = 0
        for (i in WEIGHTS.indices) sum += (value[i] - '0') * WEIGHTS[i]
        // The weighted sum modulo 11 indexes CHECK_CODES, and that character must equal the last
        // one.
        return CHECK_CODES[sum % 11] == ch
    }

    /** 出生日期段: 从 yearStart 起 yyyymmdd (18 位) 或 yymmdd (15 位)。 */
    private fun birthDateOk(value: String, yearStart: Int, yearDigits: Int): Boolean {
        val seg = value.substring(yearStart, yearStart + yearDigits + 4)
        if (!seg.all { it in '0'..'9' }) return false
        val y = seg.substring(0, yearDigits).toIntOrNull() ?: return false
        val m = seg.substring(yearDigits, yearDigits + 2).toIntOrNull() ?: return false
        val d = seg.substring(yearDigits + 2).toIntOrNull() ?: return false
        if (m !in 1..12 || d !in 1..31) return false
        // 15 位为两位年份，按 19yy 计。
        val yearFull = if (yearDigits == 2) 1900 + y else y
        val now = Calendar.getInstance()
        val nowYear = now.get(Calendar.YEAR)
        // Example: the 15-digit year 85 becomes 1985, while an 18-digit year of 1899 or of next
        // year fails here.
        if (yearFull < 1900 || yearFull > nowYear) return false
        val cal = Calendar.getInstance().apply {
            clear()
            set(yearFull, m - 1, d)
        }
        // 出生日期不能晚于当前时间。
        if (cal.after(now)) return false
        // 非法日期（如 2 月 30 号）会被 Calendar 滚到下个月，月/日对不上即非法。
        return cal.get(Calendar.MONTH) == m - 1 && cal.get(Calendar.DAY_OF_MONTH) == d
    }
}
