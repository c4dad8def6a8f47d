package com.ralsanex.paysdk.auth

/**
 * 协议页的导航闸：只放行 http/https 地址，其他 scheme 一律不在页面内打开。
 */
object AgreementNav {

    private val ALLOWED = arrayOf("http://", "https://")

    fun staysInPage(url: String?): Boolean =
        url != null && ALLOWED.any { url.trim().lowercase().startsWith(it) }
}
