/*
 * Turns server cashier text into CashierParams. It unwraps a quoted string, then tries to read it
 * as JSON, flattening nested objects into one map keyed by lowercase names and taking the first
 * candidate key found for each field. Text that is not JSON is classed as an H5 URL or an Alipay
 * order string by simple text checks. raw is kept unchanged in every result.
 */
package com.ralsanex.paysdk.pay

import com.google.gson.JsonObject
import com.ralsanex.paysdk.internal.util.Json
import java.util.HashMap

/**
 * 解析服务端返回的收银信息 —— 可能是一段 JSON 字符串（外层可能再被引号包裹），
 * 里面再嵌 JSON / 微信 Req 字段。本类尽量做到「宽容识别」：
 *
 *  1. 先识别外层是不是 JSON，是的话递归抓所有命中的字段；
 *  2. 命中后返回的就是 [CashierParams] + 留有原文方便下游兜底；
 *  3. 不是 JSON 时按 H5 URL / 支付宝 orderInfo 识别，都不像时给出空 params + 原文，落到下游做原文兜底/报错。
 */
object CashierParser {

    /**
     * The root is depth 0, so the root plus four nested object levels are read; anything deeper is
     * ignored.
     */
    private const val MAX_DEPTH = 4

    /** 微信 Req 字段（兼容常见命名） */
    private val WECHAT_APP_KEYS: Map<String, List<String>> = mapOf(
        "appId"          to listOf("appid", "appId", "app_id"),
        "partnerId"      to listOf("partnerid", "partnerId", "partner_id", "sellerid"),
        "prepayId"       to listOf("prepayid", "prepayId", "prepay_id", "packageid"),
        "packageValue"   to listOf("package", "packageValue", "packagevalue"),
        "nonceStr"       to listOf("noncestr", "nonceStr", "nonce_str"),
        "timestamp"      to listOf("timestamp", "timeStamp", "time_stamp"),
        "paySign"        to listOf("sign", "paySign", "paysign", "signature")
    )

    /** 支付宝 orderInfo 候选 */
    private val ALIPAY_KEYS = listOf(
        "appPayString", "orderInfo", "orderStr", "order_info",
        "alipayOrderInfo", "payString", "body"
    )

    /** H5 URL 候选 */
    private val H5_KEYS = listOf(
        "payUrl", "h5Url", "mweb_url", "mwebUrl", "url",
        "paymentUrl", "redirectUrl"
    )

    fun parse(raw: String, payType: String): CashierParams {
        val trimmed = raw.trim()
        // Blank or whitespace-only input gives all-empty params.
        if (trimmed.isEmpty()) return empty(payType, raw)

        // 1) 外层被引号包裹时，先去掉引号并还原 \" 与 \\ 转义
        val tryParse = if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            // For example, a quoted "{\"prepayid\":\"x\"}" becomes {"prepayid":"x"} before JSON
            // parsing.
            trimmed.substring(1, trimmed.length - 1)
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
        } else trimmed

        val obj = Json.parseObject(tryParse)
        if (obj != null) {
            return fromObject(obj, payType, raw)
        }
        // 2) 不是 JSON —— 当作 H5 URL / 支付宝 orderInfo 原文兜底
        return when {
            // "http" also matches "https". This check comes first, so a URL containing app_id= is
            // still treated as H5.
            tryParse.startsWith("http")      -> CashierParams(payType, raw, "", "", "", "", "", "", "", "", tryParse)
            // This text goes into alipayOrderInfo, the tenth argument.
            tryParse.contains("app_id=") ||
            tryParse.contains("sign_type=")  -> CashierParams(payType, raw, "", "", "", "", "", "", "", tryParse, "")
            else -> empty(payType, raw)
        }
    }

    private fun fromObject(obj: JsonObject, payType: String, raw: String): CashierParams {
        val map = HashMap<String, String>()
        collect(obj, depth = 0, sink = map)

        // prepay is computed first because the packageValue default below depends on it.
        val prepay = slot(map, WECHAT_APP_KEYS.getValue("prepayId"))
        val ali    = slot(map, ALIPAY_KEYS)
        val h5     = slot(map, H5_KEYS)
        return CashierParams(
            payType          = payType,
            raw              = raw,
            appId            = slot(map, WECHAT_APP_KEYS.getValue("appId")),
            partnerId        = slot(map, WECHAT_APP_KEYS.getValue("partnerId")),
            prepayId         = prepay,
            packageValue     = slot(map, WECHAT_APP_KEYS.getValue("packageValue")).ifEmpty {
                // "Sign=WXPay" is filled in only when a prepay id was found and no package-style
                // key was present.
                if (prepay.isNotEmpty()) "Sign=WXPay" else ""
            },
            nonceStr         = slot(map, WECHAT_APP_KEYS.getValue("nonceStr")),
            timestamp        = slot(map, WECHAT_APP_KEYS.getValue("timestamp")),
            paySign          = slot(map, WECHAT_APP_KEYS.getValue("paySign")),
            alipayOrderInfo  = ali,
            h5Url            = h5
        )
    }

    /**
     * List order sets priority, and keys are matched in lowercase. If both prepay_id and packageid
     * are present, prepay_id wins because it comes earlier in the list.
     */
    private fun slot(map: HashMap<String, String>, candidates: List<String>): String =
        candidates.firstOrNull { map.containsKey(it.lowercase()) }?.let { map[it.lowercase()] } ?: ""

    /** 深度优先遍历，所有非空原始值字段都按小写 key 存入字典；同名以先遇到的为准。 */
    private fun collect(obj: JsonObject, depth: Int, sink: MutableMap<String, String>) {
        if (depth > MAX_DEPTH) return
        for ((key, value) in obj.entrySet()) {
            // Both Java null and JSON null values are skipped.
            if (value == null || value.isJsonNull) continue
            when {
                value.isJsonPrimitive -> {
                    val text = Json.asText(value).trim()
                    // Empty values are not stored, so an empty outer field cannot hide a filled
                    // nested one. putIfAbsent keeps the first value met: a nested object listed
                    // before a top-level key of the same name wins.
                    if (text.isNotEmpty()) sink.putIfAbsent(key.lowercase(), text)
                }
                // Arrays match no branch and are not searched.
                value.isJsonObject -> collect(value.asJsonObject, depth + 1, sink)
            }
        }
    }

    private fun empty(payType: String, raw: String) =
        CashierParams(payType, raw, "", "", "", "", "", "", "", "", "")
}
