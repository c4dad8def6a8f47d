package com.ralsanex.paysdk

import com.ralsanex.paysdk.model.LoginResult

/**
 * 登录态 / 账号状态变化回调。
 */
interface SessionListener {
    /** 当前 session 失效，需引导用户重新登录。 */
    fun onSessionExpired(error: SdkException) {}

    /** 登出通知。 */
    fun onLogout() {}

    /** 登录成功时触发。 */
    fun onLoginSuccess(result: LoginResult) {}
}
