/*
 * Fetches the customer-service and tech-support QR codes. Each method puts channelKey and gameId
 * into a new map, wraps the callback so the raw reply is mapped to a String, and returns the
 * NetCall from NetEngine.send.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers

/** 客服二维码仓库。 */
internal class CustomerRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
) {

    /** 联系客服二维码。 */
    fun qrcode(callback: SdkCallback<String>): NetCall {
        // A fresh map is made on every call, so the two requests never share parameters.
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["gameId"] = config.gameId
        val mappedCallback = mapCallback(
            callback,
            { Mappers.customerServiceQrcode(it) },
        )
        // The bare false fills, by position, the parameter that follows callback.
        return net.send(
            "customer_service_qrcode", ApiFields.CUSTOMER_SERVICE_QRCODE,
            params, idempotent = true, sender = { net.apiRef.customerServiceQrcode(it) },
            callback = mappedCallback, false,
        )
    }

    /** 技术支持二维码；packageId 作为不参与签名的参数附带。 */
    fun techQrcode(callback: SdkCallback<String>): NetCall {
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["gameId"] = config.gameId
        // Only this request carries extra unsigned parameters; its signed params are the same two
        // keys that qrcode sends.
        val unsigned = PackageId.asUnsignedParam()
        val mappedCallback = mapCallback(
            callback,
            { Mappers.techServiceQrcode(it) },
        )
        return net.send(
            "tech_service_qrcode", ApiFields.TECH_SERVICE_QRCODE, params,
            idempotent = true, sender = { net.apiRef.techServiceQrcode(it) },
            callback = mappedCallback, false, unsignedExtras = unsigned,
        )
    }
}
