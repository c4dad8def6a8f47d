/*
 * Converts the data part of server responses, already parsed into Gson trees, into the SDK's model
 * objects, with one public function per endpoint. Single-object responses go through
 * requireObject, which turns missing or non-object data into a failure. List responses go through
 * list, which turns anything but an array into an empty list, so callers get an empty result
 * instead of an error. Fields are read through the Json helpers with a default for each field, and
 * several mappers fall back between alternative key names. The object holds no state, so its
 * functions can be called in any order.
 */
package com.ralsanex.paysdk.internal.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.util.Json.arr
import com.ralsanex.paysdk.internal.util.Json.asText
import com.ralsanex.paysdk.internal.util.Json.bool
import com.ralsanex.paysdk.internal.util.Json.int
import com.ralsanex.paysdk.internal.util.Json.long
import com.ralsanex.paysdk.internal.util.Json.str
import com.ralsanex.paysdk.model.ActivationResult
import com.ralsanex.paysdk.model.AdReportResult
import com.ralsanex.paysdk.model.AdSlot
import com.ralsanex.paysdk.model.BillPage
import com.ralsanex.paysdk.model.BillRecord
import com.ralsanex.paysdk.model.EventDictItem
import com.ralsanex.paysdk.model.EventReportResult
import com.ralsanex.paysdk.model.HeartbeatResult
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderStatus
import com.ralsanex.paysdk.model.OrderTicket
import com.ralsanex.paysdk.model.PartnerInitResult
import com.ralsanex.paysdk.model.ProductInfo
import com.ralsanex.paysdk.model.RealnameResult
import com.ralsanex.paysdk.model.RejectedEvent
import com.ralsanex.paysdk.model.TokenCheckResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 服务端响应 data 结构 → 内部模型。
 */
object Mappers {

    /**
     * Null, JsonNull, arrays and primitives all fail the cast and raise SdkFailure.missingData,
     * with the given label naming which response lacked its object.
     */
    fun requireObject(data: JsonElement?, what: String): JsonObject =
        data as? JsonObject ?: throw SdkFailure.missingData(what)

    fun login(data: JsonElement, loginType: String, tel: String): LoginResult {
        // Unlike heartbeat, a login response without an object body is treated as a failure rather
        // than mapped to defaults.
        val o = requireObject(data, "login")
        // 登录响应 data 里的 token 即 passToken，用 partnerOpenId 取用户标识；
        // 兼容 sdkToken 旧命名。空须抛错（用户标识缺失 = 登录不完整）。
        val partnerOpenId = str(o, "partnerOpenId").ifEmpty { throw SdkFailure.missingData("login.partnerOpenId") }
        // Reads "token" first and uses "sdkToken" only when that is empty. If both are empty,
        // passToken ends up as an empty string.
        val passToken = str(o, "token").ifEmpty { str(o, "sdkToken") }
        // 依赖 token 的接口（广告/埋点等）可能失败，这里留一条诊断日志，
        // 便于排查"登录成功但 token 为空"。
        if (passToken.isEmpty()) {
            SdkLog.w("登录成功但未下发 token：广告/埋点等需要令牌的接口可能失败，请确认服务端版本 >= v1.1")
        }
        // userMask is not taken from the response but derived from the phone number passed in by
        // the caller. With maskTel, an 11-character input keeps its first three and last four
        // characters around "****", and an input shorter than 7 characters is shown unchanged.
        return LoginResult(
            partnerOpenId = partnerOpenId,
            gameId = str(o, "gameId"),
            passId = str(o, "passId"),
            token = passToken,
            // expireTime 原样透出
            tokenExpireTime = str(o, "expireTime"),
            loginType = loginType,
            maskedTel = maskTel(tel),
            realnameStatus = int(o, "realnameStatus", -1),
            gameKey = str(o, "gameKey"),
        )
    }

    fun realname(data: JsonElement): RealnameResult {
        val o = requireObject(data, "realname")
        // data 含 realnameStatus / realName / idCardNo；仅 status=1 视为通过，缺省按通过处理。
        val status = int(o, "realnameStatus", 1)
        if (status != 1) {
            // 仅 status=1 通过，其余按业务失败处理（由调用方提示用户）
            throw SdkException(
                code = "PARTNER_REALNAME_REQUIRED",
                message = "实名认证未通过，请核对姓名与身份证号",
                category = SdkErrorCategory.BUSINESS,
            )
        }
        // This is reached only when status is exactly 1, so a returned RealnameResult from this
        // function always carries status 1.
        return RealnameResult(realnameStatus = status, realName = str(o, "realName"), idCardNo = str(o, "idCardNo"))
    }

    /** 查询用户实名信息：实名状态不满足时不抛错，仅取状态作判据（"未实名/实名未通过"是正常分支非异常）。*/
    fun realnameQuery(data: JsonElement): RealnameResult {
        val o = requireObject(data, "userInfo")
        // The default here is -1 rather than 1, so a missing status reads as unknown instead of
        // passed, and no status value throws.
        return RealnameResult(
            realnameStatus = int(o, "realnameStatus", -1),
            realName = str(o, "realName"),
            idCardNo = str(o, "idCardNo"),
        )
    }

    fun tokenCheck(data: JsonElement): TokenCheckResult {
        val o = requireObject(data, "tokenCheck")
        return TokenCheckResult(
            valid = bool(o, "valid"),
            token = str(o, "token"),
            expireTime = str(o, "expireTime"),
            reason = str(o, "reason"),
        )
    }

    /**
     * 商品列表：兼容 productId/id、productName/name 两套命名，缺商品 id 的条目丢弃。
     */
    fun products(data: JsonElement): List<ProductInfo> = list(data)
        .mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            // For example, {"id":"p1","name":"Gold"} yields productId "p1" and productName "Gold",
            // because the primary keys are empty.
            val productId = str(o, "productId").ifEmpty { str(o, "id") }
            // Entries whose id is empty under both names are dropped silently, so the result can
            // be shorter than the server array.
            if (productId.isEmpty()) return@mapNotNull null
            ProductInfo(
                productId = productId,
                gameId = str(o, "gameId"),
                serverId = str(o, "serverId"),
                productName = str(o, "productName").ifEmpty { str(o, "name") },
                amount = int(o, "amount", 0),
                currency = str(o, "currency", "CNY"),
                status = int(o, "status", 1),
                ext = asText(o.get("ext")),
            )
        }

    /** 建单返回：必字段是 gameOrderId，passOrderId 可选。 */
    fun orderTicket(data: JsonElement): OrderTicket {
        val o = requireObject(data, "order")
        // 容错：gameOrderId 缺失时回退到 passOrderId 作稳定主键
        val gameOrderId = str(o, "gameOrderId").ifEmpty { str(o, "passOrderId") }
            .ifEmpty { throw SdkFailure.missingData("order.gameOrderId") }
        // Because of the fallbacks above, both ids in the returned ticket are always non-empty.
        val passOrderId = str(o, "passOrderId").ifEmpty { gameOrderId }
        val payParam = asText(o.get("payParam"))
        val sign = str(o, "sign")
        return OrderTicket(gameOrderId = gameOrderId, passOrderId = passOrderId,
            payParamRaw = payParam, sign = sign)
    }

    /** 查单响应 data → OrderInfo。*/
    fun orderInfo(data: JsonElement): OrderInfo {
        val o = requireObject(data, "orderQuery")
        // Unlike orderTicket, nothing is required here. A missing gameOrderId leaves both ids
        // empty instead of throwing.
        val gameOrderId = str(o, "gameOrderId")
        val passOrderId = str(o, "passOrderId").ifEmpty { gameOrderId }
        return OrderInfo(
            gameOrderId = gameOrderId,
            passOrderId = passOrderId,
            productId = str(o, "productId"),
            amount = int(o, "amount", 0),
            status = OrderStatus.of(int(o, "status", -1)),
            notifyCount = int(o, "notifyCount", 0),
            createTime = str(o, "createTime"),
            payTime = str(o, "payTime"),
        )
    }

    /** 游戏用户激活响应：平台联系方式 kf + 微信登录开关 + 首次打开标记 + payTypes。*/
    fun activation(data: JsonElement): ActivationResult {
        val o = requireObject(data, "gameUserOpen")
        // openWechatLogin counts as on only for the value 1, so 0, 2 or a missing field all give
        // false.
        return ActivationResult(
            gameId = str(o, "gameId"),
            kf = asText(o.get("kf")),  // kf 可能是字符串或对象，用 asText 兼顾
            openWechatLogin = int(o, "openWechatLogin", 0) == 1,
            isFirstOpen = bool(o, "isFirstOpen"),
            payTypes = splitCsv(str(o, "payTypes")),
        )
    }

    /** 初始化：渠道 SDK 本地配置。*/
    fun initConfig(data: JsonElement): PartnerInitResult {
        val o = requireObject(data, "init")
        // Every *Enabled and *Required flag is true only when the server sends exactly 1, and
        // otherwise defaults to off. payTypes is split from a comma-separated string.
        return PartnerInitResult(
            gameId = str(o, "gameId"),
            channelKey = str(o, "channelKey"),
            gameKey = str(o, "gameKey"),
            payTypes = splitCsv(str(o, "payTypes")),
            realnameEnabled = int(o, "realnameEnabled", 0) == 1,
            antiAddictionEnabled = int(o, "antiAddictionEnabled", 0) == 1,
            wechatLoginEnabled = int(o, "wechatLoginEnabled", 0) == 1,
            adEnabled = int(o, "adEnabled", 0) == 1,
            privacyVersion = str(o, "privacyVersion"),
            privacyUpdateRequired = int(o, "privacyUpdateRequired", 0) == 1,
            forceUpdateVersion = str(o, "forceUpdateVersion"),
            latestVersion = str(o, "latestVersion"),
            updateUrl = str(o, "updateUrl"),
            updateDesc = str(o, "updateDesc"),
            latestVersionCode = long(o, "latestVersionCode", 0L),
            latestVersionName = str(o, "latestVersionName"),
            baseFileMd5 = str(o, "baseFileMd5"),
            packageFileMd5 = str(o, "packageFileMd5"),
            packageDownloadUrl = str(o, "packageDownloadUrl"),
            heartbeatIntervalSeconds = int(o, "heartbeatIntervalSeconds", 0),
            pwdLoginEnabled = int(o, "pwdLoginEnabled", 0) == 1,
        )
    }

    /** heartbeat：拿"下次心跳间隔秒"、今日在线秒数累计和服务端时间戳。*/
    fun heartbeat(data: JsonElement): HeartbeatResult {
        // A non-object body is replaced by an empty object instead of throwing, so every field
        // falls back to 0.
        val o = if (data is JsonObject) data else JsonObject()
        return HeartbeatResult(
            heartbeatIntervalSeconds = int(o, "heartbeatIntervalSeconds", 0),
            onlineSecondsToday = long(o, "onlineSecondsToday", 0L),
            serverTime = long(o, "serverTime", 0L),
        )
    }

    /** 推广广告位列表。*/
    fun adSlots(data: JsonElement): List<AdSlot> = list(data)
        .mapNotNull {
            if (!it.isJsonObject) return@mapNotNull null
            val o = it.asJsonObject
            // Unlike products and eventDict, entries with an empty id are kept. rewardAmount is
            // read from the "rewardNameAmount" key.
            AdSlot(
                id = str(o, "id"),
                gameId = str(o, "gameId"),
                adType = str(o, "adType"),
                codeId = str(o, "codeId"),
                slotId = str(o, "slotId"),
                rewardName = str(o, "rewardName"),
                rewardAmount = str(o, "rewardNameAmount"),
                unitPrice = int(o, "unitPrice", 0),
                status = int(o, "status", 1),
            )
        }

    /** 广告上报 data → AdReportResult（reportId/reportNo 为服务端编号，duplicate 为幂等命中标记）。*/
    fun adReport(data: JsonElement): AdReportResult {
        val o = requireObject(data, "adReport")
        return AdReportResult(
            reportId = str(o, "reportId"),
            reportNo = str(o, "reportNo"),
            duplicate = bool(o, "duplicate"),
        )
    }

    /** 事件字典列表。fieldSchema 可能是文本或 JSON，asText 兼顾。*/
    fun eventDict(data: JsonElement): List<EventDictItem> = list(data)
        .mapNotNull {
            if (!it.isJsonObject) return@mapNotNull null
            val o = it.asJsonObject
            val code = str(o, "eventCode")
            if (code.isEmpty()) return@mapNotNull null  // 缺码条目对后续批量上报无意义，丢弃
            EventDictItem(
                eventCode = code,
                eventName = str(o, "eventName"),
                triggerTiming = str(o, "triggerTiming"),
                fieldSchema = asText(o.get("fieldSchema")),
                postbackTarget = str(o, "postbackTarget"),
                status = int(o, "status", 1),
                version = int(o, "version", 0),
            )
        }

    /**
     * 批量事件上报 data → EventReportResult。字段缺失时计数归 0、rejected 空；
     * 部分 rejected 由调用方按需记告警。
     */
    fun eventReport(data: JsonElement): EventReportResult {
        val o = requireObject(data, "eventReport")
        return EventReportResult(
            accepted = int(o, "accepted", 0),
            duplicated = int(o, "duplicated", 0),
            rejected = arr(o, "rejected").mapNotNull {
                if (!it.isJsonObject) return@mapNotNull null
                val r = it.asJsonObject
                RejectedEvent(
                    reportNo = str(r, "reportNo"),
                    eventCode = str(r, "eventCode"),
                    reason = str(r, "reason"),
                )
            },
        )
    }

    /**
     * Null, objects and primitives all become an empty array, which makes the list mappers return
     * an empty list instead of failing.
     */
    private fun list(data: JsonElement?): JsonArray = when {
        data is JsonArray -> data
        else -> JsonArray()
    }

    fun bills(body: JsonElement): BillPage {
        // 兼容几种后端形态：
        //   1. 裸数组
        //   2. 信封：data 是行数组
        //   3. 分页封装：data 是带 list/records/rows/items/content 子键的对象
        //   4. 拍平信封：行数组子键与分页字段都在根级
        val rows: JsonArray
        // The -1 defaults mark paging values the server did not send. pageIndex defaults to 1
        // instead, treating the page as the first one.
        var total = -1
        var totalPages = -1
        var pageIndex = 1
        var pageSize = -1
        when {
            // A bare array carries no paging fields, so all four keep their defaults.
            body is JsonArray -> {
                rows = body
            }
            body is JsonObject -> {
                // total / totalPages / pageIndex / pageSize：data 是对象时取 data 内，否则取根级
                val inner = when (val d = body.get("data")) {
                    is JsonObject -> d
                    else -> body
                }
                // When data is an array, the paging fields are still read from the root via inner.
                // When data is a primitive or absent, both rows and paging come from the root. For
                // example, {"data":{"records":[…],"total":"25"}} gives the records rows with total
                // 25, totalPages -1, pageIndex 1 and pageSize -1.
                rows = when (val d = body.get("data")) {
                    is JsonArray -> d
                    is JsonObject -> d.pickRows()
                    else -> body.pickRows()
                }
                // Numbers sent as strings are accepted, because asIntOrNull parses the text first.
                total = inner.get("total").asIntOrNull() ?: -1
                totalPages = inner.get("totalPages").asIntOrNull() ?: -1
                pageIndex = inner.get("pageIndex").asIntOrNull() ?: 1
                pageSize = inner.get("pageSize").asIntOrNull() ?: -1
            }
            else -> {
                rows = JsonArray()
            }
        }
        // Rows that are not objects are dropped, so records can be shorter than the rows array and
        // than total.
        val records = rows.mapNotNull {
            if (!it.isJsonObject) return@mapNotNull null
            val o = it.asJsonObject
            BillRecord(
                gameOrderId = str(o, "gameOrderId"),
                passOrderId = str(o, "passOrderId"),
                gameId = str(o, "gameId"),
                productId = str(o, "productId"),
                amount = int(o, "amount", 0),
                status = int(o, "status", -1),
                notifyStatus = int(o, "notifyStatus", 0),
                deliverStatus = int(o, "deliverStatus", 0),
                refundStatus = int(o, "refundStatus", 0),
                refundAmount = int(o, "refundAmount", 0),
                payType = str(o, "payType"),
                createTime = timeText(o, "createTime"),
                payTime = timeText(o, "payTime"),
            )
        }
        return BillPage(
            records = records,
            total = total,
            totalPages = totalPages,
            pageIndex = pageIndex,
            pageSize = pageSize,
        )
    }

    /**
     * 客服二维码：data 是二维码图片 URL 字符串；其它形态按未配置处理，返回空串。
     */
    fun customerServiceQrcode(data: JsonElement): String = qrcodeUrl(data, "customer_service_qrcode")

    /** 同上，用于技术服务二维码。 */
    fun techServiceQrcode(data: JsonElement): String = qrcodeUrl(data, "tech_service_qrcode")

    /** 客服 / 技术服务两个二维码接口共用解析：字符串去空白取值 / JsonNull 返回空串 / 其它形态记日志返回空串。 */
    private fun qrcodeUrl(data: JsonElement, tag: String): String = when {
        data.isJsonNull -> ""
        // Numbers and booleans are primitives too, but they are logged and treated as
        // unconfigured, so only string primitives reach asString.
        data is JsonPrimitive -> if (data.isNumber || data.isBoolean) {
            SdkLog.w("$tag 的 data 不是字符串，按未配置处理：$data")
            ""
        } else {
            // Surrounding whitespace is removed, so a value of only spaces yields an empty string,
            // the same as the unconfigured case.
            data.asString.trim()
        }
        else -> {
            // Objects and arrays end up here.
            SdkLog.w("$tag 的 data 不是字符串，按未配置处理：$data")
            ""
        }
    }

    /** 在分页对象里挑第一个存在的行数组；都没有就返回空数组（落空态而非抛错）。 */
    private fun JsonObject.pickRows(): JsonArray {
        // Keys are tried in this order, and a key whose value is not an array is skipped. For
        // example, {"list":{},"records":[…]} uses records.
        return listOf("list", "records", "rows", "items", "content")
            .firstNotNullOfOrNull { key -> get(key)?.takeIf { it.isJsonArray }?.asJsonArray }
            ?: JsonArray()
    }

    private fun JsonElement?.asIntOrNull(): Int? {
        if (this == null || isJsonNull) return null
        if (!isJsonPrimitive) return null
        // Integer text is tried first. Text such as "12.7" then goes through asDouble and
        // truncates to 12. Text that is not numeric makes asDouble throw, and runCatching turns
        // that into null.
        return asString.trim().toIntOrNull()
            ?: runCatching { asDouble.toInt() }.getOrNull()
    }

    private fun timeText(parent: JsonObject, key: String): String {
        val raw = str(parent, key)
        if (raw.isEmpty()) return ""
        // 毫秒时间戳转为可读时间；非数字或格式化失败时原样返回
        return raw.toLongOrNull()?.let {
            try {
                // Only purely numeric text is treated as epoch milliseconds, formatted with the
                // device's default locale and time zone. Any other text keeps its original form.
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it))
            } catch (e: Exception) {
                raw
            }
        } ?: raw
    }

    /**
     * Empty pieces are dropped after trimming, so " a, ,b," gives [a, b] and an empty string gives
     * an empty list rather than [""].
     */
    private fun splitCsv(value: String): List<String> = value
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /** 脱敏展示：前三位 + "****" + 后四位，不足 7 位原样返回。 */
    fun maskTel(tel: String): String =
        if (tel.length < 7) tel else tel.take(3) + "****" + tel.takeLast(4)
}
