/*
 * Bridges FastMixSDK to RankPaySdk. Each public method turns a FastMixSDK request into a
 * RankPaySdk call and reports the outcome through fastSdk.onResult, as a numeric code with a
 * string or JSON payload. init must run first, because it configures RankPaySdk and registers the
 * session listener that later logout and session-expiry events go through. login, pay and that
 * listener share the tokenExpirationReported flag, so a token-expiration report goes out at most
 * once between successful logins. Role data and the extension string are built from the caller's
 * values, and missing text fields default to empty strings.
 */
package com.fast.mixsdk

import android.util.Log
import com.fast.mixsdk.model.pay.FastPayParams
import com.fast.mixsdk.model.user.FastGameData
import com.fast.mixsdk.utils.FastUtils
import com.ralsanex.paysdk.RankPaySdk
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.SessionListener
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.RoleReport
import org.json.JSONObject

object DashuSDK {
    /**
     * Fetched once, when the object is first used; every onResult report in this object goes
     * through this same instance.
     */
    private val fastSdk: FastMixSDK = FastMixSDK.getInstance()

    /**
     * Makes reportTokenExpiration send one report for repeated failures; only the success branch
     * of login clears it.
     */
    private var tokenExpirationReported = false

    /**
     * 初始化 SDK，完成后回调 101。
     */
    fun init() {
        // Configuration and listener registration both happen inside this block, and code 101 is
        // reported only after RankPaySdk.init has returned and the listener is set.
        fastSdk.runOnMainThread {
            // Reads GAME_ID and LOG_ENABLE from the SDK parameters. debug is on only when
            // LOG_ENABLE equals 1, and device-ID collection starts off here and is switched on at
            // login. BASE_URL (blank: the default) and ALLOW_HTTP=1 point it at another backend.
            val config = SdkConfig.builder(fastSdk.getSDKParams().getString("BASE_URL"))
                .allowHttp(fastSdk.getSDKParams().getInt("ALLOW_HTTP") == 1)
                .gameId(fastSdk.getSDKParams().getString("GAME_ID"))
                .debug(fastSdk.getSDKParams().getInt("LOG_ENABLE") == 1)
                .collectDeviceId(false)
                .floatingBall(true)
                .build()
            RankPaySdk.init(fastSdk.getContext(), config)
            RankPaySdk.setSessionListener(object : SessionListener {
                override fun onSessionExpired(error: SdkException) {
                    // An expired session uses the same once-only report as pay and reportPayError,
                    // so an expiry followed by a rejected payment produces a single notification.
                    fastSdk.runOnMainThread { reportTokenExpiration() }
                }
                override fun onLogout() {
                    fastSdk.onResult(161, "Logout Success")
                }
            })
            // The package ID is cached before code 101 is sent, so anything that reacts to init
            // completion can already read sub_channel_id.
            fastSdk.setChannelCache("sub_channel_id", getChannelSubID())
            fastSdk.onResult(101, "{}")
        }
    }

    /**
     * 登录。成功时回调 openId / token。
     */
    fun login() {
        Log.i("DashuSDK", "login")
        // Switches device-ID collection on just before login starts, overriding the false value
        // set in the init configuration.
        RankPaySdk.setCollectDeviceId(true)
        RankPaySdk.login(fastSdk.getContext(), SdkCallback.of(
            { result ->
                tokenExpirationReported = false
                val data = hashMapOf(
                    "openId" to result.partnerOpenId,
                    "token" to result.token
                )
                // The payload is a JSON object built from the map, with openId and token keys
                // holding the values from the login result.
                fastSdk.onResult(111, FastUtils.createJsonDataFormHashMap(data))
            },
            { error ->
                fastSdk.onResult(112, error.message)
            }
        ))
    }

    /**
     * 登出。大树登出成功回调走 {@link SessionListener#onLogout()}。
     */
    fun logout() {
        Log.i("DashuSDK", "logout")
        RankPaySdk.logout()
    }

    /**
     * 支付。未登录时上报 token 失效。
     */
    fun pay(params: FastPayParams) {
        Log.i("DashuSDK", "pay: $params")
        fastSdk.runOnMainThread {
            // Without a login, no order is created. The caller gets the token-expiration report
            // instead of a pay result, or nothing at all if that report was already sent.
            if (!RankPaySdk.isLoggedIn()) {
                reportTokenExpiration()
                return@runOnMainThread
            }
            // A null product description is sent as an empty string; the caller's order ID travels
            // with the order.
            val options = OrderOptions(
                params.getServerId(),
                params.getRoleId(),
                params.getProductName(),
                params.getProductDesc() ?: "",
                params.getOrderID()
            )
            RankPaySdk.pay(
                fastSdk.getContext(),
                params.getProductId(),
                params.getPrice(),
                options,
                SdkCallback.of(
                    { fastSdk.onResult(121, "Pay Success") },
                    { error -> reportPayError(error) }
                )
            )
        }
    }

    /**
     * 提交游戏数据。等级不是纯数字时按 "1" 上报。
     */
    fun submitGameData(gameData: FastGameData) {
        // Trims the level, then accepts it only if it is all digits: " 12 " becomes "12", while
        // "Lv5" or "1.5" fall back to "1", and a null level also ends up as "1".
        val level = (gameData.getRoleLevel() ?: "").trim().let {
            if (it.matches(Regex("[0-9]+"))) it else "1"
        }
        // Power is sent in its string form, and the last argument is true only when the data type
        // equals 3.
        val data = RoleReport(
            gameData.getServerId(),
            gameData.getRoleId(),
            gameData.getServerName() ?: "",
            gameData.getRoleName() ?: "",
            level,
            gameData.getVipLevel() ?: "",
            gameData.getPower().toString(),
            gameData.getPartyId() ?: "",
            gameData.getPartyName() ?: "",
            gameData.getDataType() == 3
        )
        Log.i("DashuSDK", "submitGameData: $data")
        // The outcome is only logged; nothing is reported to fastSdk for role data.
        RankPaySdk.reportRole(data, SdkCallback.of(
            { Log.i("DashuSDK", "submitGameData success") },
            { Log.e("DashuSDK", "submitGameData error: $it") }
        ))
    }

    fun getChannelSubID(): String {
        return RankPaySdk.packageId()
    }

    fun getSDKExtension(): String {
        // rand is the current time in milliseconds, so calls made in different milliseconds return
        // different JSON even when the package ID stays the same.
        return JSONObject()
            .put("rand", System.currentTimeMillis().toString())
            .put("tgs_sub_channel_id", getChannelSubID())
            .toString()
    }

    private fun reportPayError(error: SdkException) {
        // Maps failure codes to results. The two cancel codes give 122 with a fixed message, and
        // unconfirmed or timed-out payments give 121 with a pending message. The three partner
        // codes become a token-expiration report, and any other code gives 122 with the
        // exception's message.
        when (error.code) {
            "SDK_PAY_CANCELLED", "SDK_CANCELLED" -> {
                fastSdk.onResult(122, "支付取消")
            }
            "SDK_PAY_UNCONFIRMED", "SDK_PAY_RESULT_TIMEOUT" -> {
                fastSdk.onResult(121, "支付结果待确认")
            }
            "PARTNER_TOKEN_INVALID", "PARTNER_OPENID_INVALID", "PARTNER_GAME_KEY_MISSING" -> {
                reportTokenExpiration()
            }
            else -> {
                fastSdk.onResult(122, error.message)
            }
        }
    }

    private fun reportTokenExpiration() {
        // Once the flag is set, later calls stay silent until login succeeds again, however many
        // times the session expires in between.
        if (tokenExpirationReported) {
            return
        }
        tokenExpirationReported = true
        val data = JSONObject()
            .put("resultCode", "1018")
            .put("resultMsg", "tokenExpiration")
        // The resulting payload is
        // {"methodName":"tokenExpiration","data":{"resultCode":"1018","resultMsg":"tokenExpiration"}},
        // with the nested object taken from data above.
        val message = JSONObject()
            .put("methodName", "tokenExpiration")
            .put("data", data)
            .toString()
        fastSdk.onResult(151, message)
    }
}
