/*
 * Holds the fields of a successful login; toString is overridden so token and gameKey show only a
 * length marker, and realnameStatus defaults to the unknown code when not given.
 */
package com.ralsanex.paysdk.model

/**
 * 登录成功结果。
 *
 * `gameKey` 属敏感信息，不在日志里完整输出。
 */
data class LoginResult(
    val partnerOpenId: String,
    val gameId: String,
    val passId: String,
    /** 通行证 token。 */
    val token: String,
    /** token 过期时间。 */
    val tokenExpireTime: String,
    /** 登录方式。 */
    val loginType: String,
    val maskedTel: String,
    val realnameStatus: Int = REALNAME_UNKNOWN,
    /** 登录态敏感信息；日志中按敏感信息遮罩。 */
    val gameKey: String = "",
) {
    /**
     * Real-name status codes: 1 means done, 0 means missing, and -1 is the default for an unset
     * status.
     */
    companion object {
        const val REALNAME_UNKNOWN = -1
        const val REALNAME_DONE = 1
        const val REALNAME_MISSING = 0
    }

    /** 防日志泄露：token / gameKey 长度也打出来便于排障但不打出值。 */
    override fun toString(): String =
        "LoginResult(partnerOpenId=$partnerOpenId, gameId=$gameId, passId=$passId, " +
                "token=${token.maskLength()}, tokenExpireTime=$tokenExpireTime, " +
                "loginType=$loginType, maskedTel=$maskedTel, realnameStatus=$realnameStatus, " +
                "gameKey=${gameKey.maskLength()})"

    /**
     * An empty value prints as nothing, and any other prints as a mask plus its length, so a
     * 32-character token becomes ***(32).
     */
    private fun String.maskLength(): String = if (isEmpty()) "" else "***(${length})"
}
