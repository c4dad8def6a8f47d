/*
 * Keeps login session data in SecureStore and broadcasts session events to one main listener plus
 * any number of observers. Property getters read the store on each access, and save, adopt,
 * updateExpire, markRealnamed and clear are the write paths. save writes every field before it
 * dispatches onLoginSuccess; adopt writes the same kinds of fields but dispatches nothing. clear
 * can send onLogout, while notifyExpired clears silently and then sends onSessionExpired. The
 * stored expiry is a local epoch-millisecond time that shouldRenewProactively compares with the
 * clock.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.SessionListener
import com.ralsanex.paysdk.internal.storage.SecureStore
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 会话与 token 管理。
 *
 * - 缓存 partnerOpenId / token / gameId / 脱敏手机号 / 登录方式 / 实名状态；提供 Bearer 鉴权头。
 * - 本地记录 token 过期时间，供「是否需重新登录 / 是否临近过期」的粗判。
 * - 登录态变更同时通知主 listener 与所有 [SessionListener] 观察者。
 *
 * observers 用 [CopyOnWriteArrayList] 支持并发增删与遍历。
 */
internal class SessionManager(
    private val config: SdkConfig,
    private val store: SecureStore,
) {

    @Volatile
    private var listener: SessionListener? = null

    private val observers = CopyOnWriteArrayList<SessionListener>()
    /**
     * No field caches these values, so each read goes to the store.
     */
    val partnerOpenId: String get() = store.getString(KEY_OPEN_ID)
    val token: String get() = store.getString(KEY_TOKEN)

    /** 本次登录的 gameId；未记录时回退 config.gameId。 */
    val loginGameId: String get() = store.getString(KEY_LOGIN_GAME_ID, config.gameId)

    /** 展示用脱敏手机号。 */
    val tel: String get() = store.getString(KEY_TEL)

    /** 登录方式；接管登录 [adopt] 时为 ADOPTED。 */
    val loginType: String get() = store.getString(KEY_LOGIN_TYPE)

    /** 实名状态；未记录为 -1。 */
    val realnameStatus: Int get() = store.getInt(KEY_REALNAME_STATUS, LoginResult.REALNAME_UNKNOWN)

    /** 渠道下发的游戏密钥（空串不保存，见 [saveGameKey]）。 */
    val gameKey: String get() = storedGameKey

    /** 更新游戏密钥：空串不写，与当前缓存相同也不写；写入时只记长度。 */
    fun saveGameKey(value: String) {
        if (value.isEmpty()) return
        // Saving the same key again causes no write and no log.
        if (value == storedGameKey) return
        store.putString(KEY_GAME_KEY, value)
        SdkLog.i("channel gameKey updated (length=${value.length})")
    }

    private val storedGameKey: String get() = store.getString(KEY_GAME_KEY)

    /**
     * Both values are needed; an openId without a token counts as logged out.
     */
    val isLoggedIn: Boolean get() =
        !partnerOpenId.isNullOrEmpty() && !token.isNullOrEmpty()

    /** 本地 token 过期时间戳（毫秒），未记录为 0。 */
    val tokenExpireAt: Long get() = store.getLong(KEY_TOKEN_EXPIRE_AT, 0L)

    fun setListener(l: SessionListener?) { listener = l }

    /**
     * Adding the same listener twice still gives one callback per event.
     */
    fun addObserver(l: SessionListener) { observers.addIfAbsent(l) }

    fun removeObserver(l: SessionListener) { observers.remove(l) }

    /** 把登录态变更事件依次发给主 listener 与所有观察者（在调用线程同步执行）。 */
    private fun dispatch(action: (SessionListener) -> Unit) {
        // The main listener is called first, then observers in the order they were added; an
        // exception from one callback propagates and skips the ones after it.
        listener?.let(action)
        // Iteration runs over a snapshot, so an observer may remove itself during dispatch.
        for (l in observers) action(l)
    }

    /** Bearer 鉴权头值；未登录返回 null。 */
    fun authorization(): String? =
        token.takeIf { !it.isNullOrEmpty() }?.let { "Bearer $it" }

    /** 取当前 partnerOpenId；未登录时抛出 PARTNER_OPENID_INVALID。 */
    @Throws(SdkException::class)
    fun requireOpenId(): String {
        val id = partnerOpenId
        if (id.isNullOrEmpty()) {
            throw SdkException(
                code = "PARTNER_OPENID_INVALID",
                message = "尚未登录，请先调用 login()",
                category = SdkErrorCategory.AUTH,
            )
        }
        return id
    }

    /** 登录成功后落缓存；token 过期时间优先服务端 tokenExpireTime，解析不出则用默认有效期。 */
    fun save(result: LoginResult) {
        store.putString(KEY_OPEN_ID, result.partnerOpenId)
        store.putString(KEY_TOKEN, result.token)
        store.putString(KEY_LOGIN_GAME_ID, result.gameId)
        store.putString(KEY_TEL, result.maskedTel)
        store.putString(KEY_LOGIN_TYPE, result.loginType)
        store.putInt(KEY_REALNAME_STATUS, result.realnameStatus)
        // An empty gameKey keeps the previous key in place.
        saveGameKey(result.gameKey)
        val parsedExpireAt = parseServerTime(result.tokenExpireTime)
        // Blank or unparseable tokenExpireTime falls back to now plus 15 days; numeric text is
        // stored unchanged as epoch milliseconds.
        store.putLong(KEY_TOKEN_EXPIRE_AT, parsedExpireAt ?: (System.currentTimeMillis() + DEFAULT_TTL_MS))
        SdkLog.i("session saved, openId=${mask(result.partnerOpenId)}, expireAt=$parsedExpireAt, realname=${result.realnameStatus}")
        // Dispatch comes after all writes, so listeners such as the heartbeat observer already see
        // isLoggedIn() return true.
        dispatch { it.onLoginSuccess(result) }
    }

    /** 更新实名状态。 */
    fun markRealnamed(status: Int) {
        store.putInt(KEY_REALNAME_STATUS, status)
        SdkLog.i("realname status -> $status")
    }

    /**
     * 接管外部已有的登录：直接把 openId / token / 过期时间落缓存。
     * gameId 取 config，手机号置空，实名状态未知（-1）。
     */
    fun adopt(partnerOpenId: String, token: String, expireTimeText: String) {
        store.putString(KEY_OPEN_ID, partnerOpenId)
        store.putString(KEY_TOKEN, token)
        store.putString(KEY_LOGIN_GAME_ID, config.gameId)
        store.putString(KEY_TEL, "")
        store.putString(KEY_LOGIN_TYPE, LOGIN_TYPE_ADOPTED)
        // -1 is the same value that realnameStatus returns when nothing is recorded.
        store.putInt(KEY_REALNAME_STATUS, LoginResult.REALNAME_UNKNOWN)
        val expireAt = parseServerTime(expireTimeText)
            ?: (System.currentTimeMillis() + DEFAULT_TTL_MS)
        store.putLong(KEY_TOKEN_EXPIRE_AT, expireAt)
        // No event is dispatched, so observers are not told about an adopted login.
        SdkLog.i("session adopted, openId=${mask(partnerOpenId)}")
    }

    /** 更新本地 token 过期时间；解析失败时保持不变。 */
    fun updateExpire(expireTimeText: String) {
        // Blank or unparseable text keeps the previous expiry.
        parseServerTime(expireTimeText)?.let { store.putLong(KEY_TOKEN_EXPIRE_AT, it) }
    }

    /** token 本地剩余有效期是否小于续期阈值；无记录时返回 false。 */
    fun shouldRenewProactively(): Boolean {
        val expireAt = tokenExpireAt
        // Examples: expiry in 2 days is under 3 days, so true; in 5 days, false; already past
        // gives a negative gap, so true; 0 (unrecorded), false.
        return expireAt > 0 && (expireAt - System.currentTimeMillis()) < RENEW_AHEAD_MS
    }

    /** 用本地缓存拼一个 LoginResult。 */
    fun cachedLoginResult(): LoginResult = LoginResult(
        partnerOpenId = partnerOpenId,
        gameId = loginGameId,
        passId = "",
        gameKey = "",
        token = token,
        tokenExpireTime = "",
        loginType = loginType,
        maskedTel = tel,
        realnameStatus = realnameStatus,
    )

    /**
     * 清除会话缓存。
     *
     * [notify] 为 true（默认）且之前处于登录态时，向监听者广播 [SessionListener.onLogout]；
     * 为 false 时只清本地数据，不发登出事件。
     */
    fun clear(notify: Boolean = true) {
        // Read before clearing, because afterwards isLoggedIn() is always false.
        val wasLoggedIn = isLoggedIn
        store.clearSession()
        store.remove(KEY_TOKEN_EXPIRE_AT)
        // Clearing while already logged out sends nothing, so a session broadcasts onLogout at
        // most once.
        if (wasLoggedIn && notify) {
            SdkLog.d("session cleared")
            dispatch { it.onLogout() }
        }
    }

    /** token 失效：静默清除会话后通知 [SessionListener.onSessionExpired]。 */
    fun notifyExpired(error: SdkException) {
        // clear(false) suppresses onLogout; onSessionExpired is sent even if no session existed.
        clear(false)
        dispatch { it.onSessionExpired(error) }
    }

    /**
     * 解析服务端过期时间：毫秒时间戳，或 `"yyyy-MM-dd HH:mm:ss"`。
     * 空白或无法解析时返回 null。
     */
    private fun parseServerTime(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        val t = text.trim()
        t.toLongOrNull()?.let { return it }
        return try {
            // Date text is read in the device's default time zone; a ParseException is caught and
            // logged, and null makes callers fall back.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t)?.time
        } catch (e: Exception) {
            SdkLog.w("unparseable expireTime: $text")
            null
        }
    }

    /** 日志脱敏：只保留首尾各 4 位；8 位及以下全部隐藏。 */
    private fun mask(value: String): String =
        if (value.length <= 8) "***" else value.take(4) + "***" + value.takeLast(4)

    /**
     * 缓存键 / 默认 TTL。
     */
    private companion object {
        // These key strings locate the stored session values, so renaming one orphans data already
        // saved under the old key.
        private const val KEY_OPEN_ID = "sdk_open_id"
        private const val KEY_TOKEN = "sdk_token"
        const val KEY_TOKEN_EXPIRE_AT = "sdk_token_expire_at"
        private const val KEY_LOGIN_GAME_ID = "sdk_login_game_id"
        private const val KEY_GAME_KEY = "sdk_game_key"
        private const val KEY_TEL = "sdk_tel"
        private const val KEY_LOGIN_TYPE = "sdk_login_type"
        /** 接管登录时写入的登录方式 */
        const val LOGIN_TYPE_ADOPTED = "ADOPTED"
        private const val KEY_REALNAME_STATUS = "sdk_realname_status"

        /** 默认 token 有效期（15 天），服务端未给出可解析的过期时间时使用。 */
        const val DEFAULT_TTL_MS = 1_296_000_000L

        /** 距过期不足此时长（3 天）即视为需要续期。 */
        const val RENEW_AHEAD_MS = 3 * 24 * 3_600_000L
    }

}
