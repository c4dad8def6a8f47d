/*
 * Key-value store of the SDK on the app's private SharedPreferences file "rankpay_secure". Every
 * instance built on the same context shares that file, so SessionManager, TimeSync and SdkCore see
 * each other's writes. Writes go through apply(). clearSession removes the login session values
 * that SessionManager keeps, and leaves the gameKey, the token expiry, the time offset and the
 * activation mark in place.
 */
package com.ralsanex.paysdk.internal.storage

import android.content.Context

/** SDK 本地键值存储（应用私有 SharedPreferences）。 */
class SecureStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    /** 清除登录会话字段（openId / token / 登录 gameId / 手机号 / 登录方式 / 实名状态）。 */
    fun clearSession() = prefs.edit().apply { SESSION_KEYS.forEach { remove(it) } }.apply()

    private companion object {
        const val PREFS_NAME = "rankpay_secure"
        val SESSION_KEYS = listOf(
            "sdk_open_id", "sdk_token", "sdk_login_game_id", "sdk_tel", "sdk_login_type", "sdk_realname_status",
        )
    }
}
