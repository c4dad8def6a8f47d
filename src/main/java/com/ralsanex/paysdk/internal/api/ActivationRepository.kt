/*
 * Builds the activation request from SdkConfig, DeviceInfo, the channel key, the promo code and
 * chId. It sends the request as gameUserOpen and maps the response with Mappers.activation. On
 * success the result is stored in lastResult, and its pay types are stored in payTypes when there
 * are any. Both fields are volatile with private setters, so other threads see the latest values
 * and only this class writes them.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.ActivationResult

/**
 * 激活：渠道码 + 激活口 → [ActivationResult]。
 */
internal class ActivationRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {

    /** 最近一次激活结果。 */
    @Volatile var lastResult: ActivationResult? = null
        private set

    /** 服务器侧 pay_type_list；激活结果非空时写入。 */
    @Volatile var payTypes: List<String> = emptyList()
        private set

    fun activate(promoCode: String, chId: String, callback: SdkCallback<ActivationResult>) {
        val ctx = net.appContext
        // The same deviceKey value is sent as both imei and reallyImei.
        val imei = DeviceInfo.deviceKey(ctx)
        val fields = mutableParams()
        fields["channelKey"] = ChannelKey.value
        fields["gameId"] = config.gameId
        fields["imei"] = imei
        fields["sdkVersionCode"] = config.sdkVersionCode
        fields["sdkVersionName"] = config.sdkVersionName
        // version 为应用包版本
        fields["version"] = config.packageVersion
        fields["ua"] = DeviceInfo.userAgent()
        fields["chId"] = chId
        fields["ip"] = ""
        fields["reallyImei"] = imei
        fields["androidid"] = DeviceInfo.androidId(ctx)
        fields["oaid"] = DeviceInfo.oaid()
        fields["promoCode"] = promoCode
        // Unlike the other requests in this package, this one passes ChannelKey.value to
        // gameUserOpen as a separate argument. It also adds two more arguments to send: false and
        // the unsigned PackageId parameter.
        net.send(
            "gameUserOpen", ApiFields.GAME_USER_OPEN, fields, true,
            { f -> net.apiRef.gameUserOpen(ChannelKey.value, f) },
            mapCallback(callback, { data -> Mappers.activation(data) }, { r ->
                lastResult = r
                // An empty list from a later activation leaves the earlier list in place. So
                // payTypes holds the most recent non-empty list.
                if (r.payTypes.isNotEmpty()) payTypes = r.payTypes
                SdkLog.i("activate done: firstOpen=${r.isFirstOpen} payTypes=${r.payTypes}")
            }),
            false, PackageId.asUnsignedParam()
        )
    }
}
