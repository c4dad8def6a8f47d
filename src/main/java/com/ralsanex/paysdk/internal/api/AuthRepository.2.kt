/*
 * Helpers that fill the string parameter maps the repositories send, and pull the SMS token out of
 * a server reply. A caller starts with mutableParams and adds shared fields with putCommon and
 * device fields with putDeviceFields; both overwrite any keys already present.
 */
package com.ralsanex.paysdk.internal.api

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.util.Json

/** 新建空 params。 */
internal fun mutableParams(): MutableMap<String, String> = mutableMapOf()

/**
 * 写入 channelKey 与 version。
 * @param withSdkVersion true 时同时写入 sdkVersionCode / sdkVersionName。
 */
internal fun MutableMap<String, String>.putCommon(config: SdkConfig, withSdkVersion: Boolean = true) {
    this["channelKey"] = ChannelKey.value
    // Passing false leaves out both SDK version keys, while channelKey and version are written
    // either way.
    if (withSdkVersion) {
        this["sdkVersionCode"] = config.sdkVersionCode
        this["sdkVersionName"] = config.sdkVersionName
    }
    this["version"] = config.packageVersion
}

/** 写入设备字段：chId、imei/reallyImei、androidid、oaid。 */
internal fun MutableMap<String, String>.putDeviceFields(context: Context, chId: String = "") {
    // The device key is read once and stored under both imei and reallyImei, so the two fields
    // always carry the same value.
    val deviceId = DeviceInfo.deviceKey(context)
    this["chId"] = chId
    this["imei"] = deviceId
    this["reallyImei"] = deviceId
    this["androidid"] = DeviceInfo.androidId(context)
    this["oaid"] = DeviceInfo.oaid()
}

/**
 * 从短信接口返回中取出 smsToken：优先对象中的 smsToken / token 字段，
 * 其次为原始字符串本身；均为空时抛出缺少数据异常。
 */
internal fun smsTokenOf(data: JsonElement): String {
    // A JSON object is used as is, a string primitive is trimmed and parsed as JSON, and any other
    // element gives no object.
    val obj: JsonObject? = when {
        data.isJsonObject -> data.asJsonObject
        data.isJsonPrimitive -> Json.parseObject(runCatching { data.asString.trim() }.getOrDefault(""))
        else -> null
    }
    // smsToken wins; token is read only when smsToken comes back empty.
    val token = obj?.let { Json.str(it, "smsToken").ifEmpty { Json.str(it, "token") } }
    // With no usable field, a plain string reply such as " abc " becomes the token itself, trimmed
    // to "abc".
    val resolved = (token ?: "").ifEmpty {
        if (data.isJsonPrimitive) runCatching { data.asString.trim() }.getOrDefault("") else ""
    }
    if (resolved.isEmpty()) throw missingData("smsToken")
    return resolved
}
