/*
 * Decides how an H5 payment page is put on screen and supplies the string helpers around that
 * choice. `of` returns a Transit, InAppWebView or Browser plan: it checks the transit template
 * with `isHttpUrl`, and if the template is used, it builds the wrapped URL with `transitTarget`;
 * otherwise it vets the referer produced by `normalizeReferer`. `isMainFrameFailure`,
 * `isPaySchemeHop` and `redactTarget` are standalone checks for load errors, channel scheme hops
 * and log output. The object keeps no mutable state, so its functions can be called in any order.
 */
package com.ralsanex.paysdk.pay

import com.ralsanex.paysdk.internal.util.SdkLog
import java.net.URLEncoder

internal object H5LaunchPlan {

    /**
     * 决定 H5 支付上屏通路。纯函数：容错（非法/非 http(s) 入参走降级而非抛错），便于单测。
     *
     * 优先级：转存落地页（[H5Plan.Transit]）> 带 Referer 的应用内 WebView（[H5Plan.InAppWebView]）> 系统浏览器（[H5Plan.Browser]）。
     *
     * @param h5Url         原始 H5 支付 URL。
     * @param referer       未归一的 Referer；空串=无。
     * @param transitPage   转存落地页模板（http(s) + 可选 `{url}`）；空串=未配。
     * @param allowHttp     是否允许明文 `http://`。
     */
    fun of(h5Url: String, referer: String, transitPage: String, allowHttp: Boolean): H5Plan {
        // 1) 配了 http(s) 转存落地页 → 系统浏览器；不是 http(s) 则忽略，降级到下一档。
        val t = transitPage.trim()
        if (t.isNotEmpty()) {
            if (isHttpUrl(t, allowHttp)) {
                // A usable template short-circuits everything else, so the referer is never looked
                // at when a transit page is configured.
                return H5Plan.Transit(transitTarget(t, h5Url))
            } else {
                SdkLog.w("h5TransitPage 不是可用的 http(s) 地址，已忽略，按默认方式打开：$t")
            }
        }

        // 2) 应用内 WebView：归一后得到合法 http(s) Referer 才构造；否则走系统浏览器。
        val normalizedReferer = normalizeReferer(referer)
        // The empty case is tested first so that a missing referer goes to the browser silently,
        // while a present but unusable one logs a warning.
        return when {
            normalizedReferer.isEmpty() -> H5Plan.Browser
            !isHttpUrl(normalizedReferer, allowHttp) -> {
                SdkLog.w("h5Referer 归一化后不是可用的 http(s) 地址（$normalizedReferer），按默认方式打开")
                H5Plan.Browser
            }
            else -> H5Plan.InAppWebView(h5Url, normalizedReferer)
        }
    }

    /**
     * 把原始 [h5Url] 套进转存落地页模板 [transitPage]，得到要系统浏览器打开的完整 URL。
     * 模板含 `{url}` 占位则就地替换（已 URL 编码）；否则在末尾拼 `?url=`/`&url=` + 编码 URL。
     * 编码用 UTF-8（[URLEncoder] 把空格编成 `+`，按 x-www-form-urlencoded 还原即可）；编码失败则用原串。纯函数。
     */
    fun transitTarget(transitPage: String, h5Url: String): String {
        val encoded = runCatching { URLEncoder.encode(h5Url, "UTF-8") }.getOrDefault(h5Url)
        return if (PLACEHOLDER in transitPage) {
            transitPage.replace(PLACEHOLDER, encoded)
        } else {
            val sep = if ('?' in transitPage) '&' else '?'
            "$transitPage${sep}$DEFAULT_PARAM=$encoded"
        }
    }

    /**
     * Referer 是否已就绪：非空且已是 [normalizeReferer] 的规范 `scheme://host[:port]/` 形态（http 也算）。
     */
    fun isRefererReady(referer: String): Boolean =
        referer.isNotEmpty() && normalizeReferer(referer) == referer

    /**
     * 判定这次加载失败是不是主框架失败：
     *  - [failingUrl] 与 [currentUrl] 相同 → `true`，该兜底。
     *  - 子资源失败（[failingUrl] ≠ 当前页） → `false`，不兜底。
     * **判不出取 true**：任一 URL 为空 → 兜底。比较大小写不敏感，[trimTrailingSlash] 先忽略尾斜杠差。纯函数，便于单测。
     */
    fun isMainFrameFailure(currentUrl: String?, failingUrl: String?): Boolean {
        val current = trimTrailingSlash(currentUrl)
        val failing = trimTrailingSlash(failingUrl)
        // A null or blank URL on either side lands here as an empty string.
        if (current.isEmpty() || failing.isEmpty()) return true
        return current.equals(failing, ignoreCase = true)
    }

    private fun trimTrailingSlash(url: String?): String = url?.trim()?.trimEnd('/') ?: ""

    /**
     * 把 h5Referer 归一成 `scheme://authority/`。
     *
     * - scheme 小写；无 scheme 时按 `https` 处理；scheme 非 http(s)（含自定义 URL Scheme）→ 返回 ""。
     * - 丢掉路径/query/fragment，authority（host[:port]）须匹配 [AUTHORITY]，否则返回 ""。
     * - 失败返回 ""，不抛异常。
     */
    fun normalizeReferer(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val sep = trimmed.indexOf("://")
        val scheme: String
        val rest: String
        if (sep >= 0) {
            scheme = trimmed.substring(0, sep).lowercase()
            rest = trimmed.substring(sep + 3)
        } else {
            scheme = "https"
            rest = trimmed
        }
        if (scheme != "http" && scheme != "https") return ""
        // The authority ends at the first `/`, `?` or `#`, so `a.com?x` yields `a.com`.
        val authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (authorityEnd >= 0) rest.substring(0, authorityEnd) else rest
        if (!AUTHORITY.matches(authority)) return ""
        return "$scheme://$authority/"
    }

    /** 是否是可用的 web H5 地址：`https://` 恒可；`http://` 仅 [allowHttp]；`file://`/自定义等一律 false。 */
    fun isHttpUrl(url: String, allowHttp: Boolean): Boolean =
        url.startsWith("https://", ignoreCase = true) || (allowHttp && url.startsWith("http://", ignoreCase = true))

    /**
     * 是否是「下一跳仍是支付渠道自定义 URL Scheme」的链接（微信 `weixin://wap/pay`、支付宝
     * `alipays://platformapi/startapp`）。前缀大小写不敏感匹配，前缀后要么结尾要么非字母数字（防 `weixinx://` 类误判）。
     */
    fun isPaySchemeHop(target: String): Boolean {
        val s = target.trim()
        return PAY_SCHEME_HOPS.any { hop ->
            s.startsWith(hop, ignoreCase = true) && (s.length == hop.length || !s[hop.length].isLetterOrDigit())
        }
    }

    /**
     * 日志专用的 h5Url 脱敏：保留到路径，丢掉 query/fragment 里可能带的 token/code/session 等敏感参数。
     * 非 URL（深链/异常串）退化为 scheme + 长度，仍保留最少定位信息。纯函数，单测覆盖。
     */
    fun redactTarget(target: String): String {
        val s = target.trim()
        val schemeSep = s.indexOf("://")
        if (schemeSep < 0) {
            // 无 `://`（裸字符串/非 URL）：取首个 ':' 前的 scheme 部分（deeplink 没 "://" 也有 ':'），退化也留最少信息。
            val colon = s.indexOf(':')
            // `alipays:abc` gives `alipays:(len=11)`. A leading colon (index 0) gives only the
            // length.
            return if (colon > 0) "${s.substring(0, colon)}:(len=${s.length})" else "(len=${s.length})"
        }
        // query/fragment 可能紧跟 host（无路径），从 authority 起找
        val authorityStart = schemeSep + 3
        val query = s.indexOf('?', startIndex = authorityStart)
        val queryEnd = if (query < 0) s.length else query
        val fragment = s.indexOf('#', startIndex = authorityStart)
        val fragmentEnd = if (fragment < 0) s.length else fragment
        val safeEnd = minOf(queryEnd, fragmentEnd)
        // The kept prefix is capped at 120 characters, but the length suffix always reports the
        // full trimmed input.
        return s.substring(0, safeEnd).take(MAX_LOG_TARGET_CHARS) + "(len=${s.length})"
    }

    private const val DEFAULT_PARAM = "url"
    private const val PLACEHOLDER = "{url}"
    private const val MAX_LOG_TARGET_CHARS = 120

    /** 「下一跳是支付渠道自定义 URL Scheme」的放行前缀；边界判定见 [isPaySchemeHop]。 */
    private val PAY_SCHEME_HOPS = arrayOf("weixin://wap/pay", "alipays://platformapi/startapp")

    /** host[:port] 校验：host 为字母数字及 `. _ -`，可选数字端口。拒 IPv6 字面量括号、userinfo、空白等。 */
    private val AUTHORITY = Regex("^[A-Za-z0-9._-]+(:\\d+)?$")
}
