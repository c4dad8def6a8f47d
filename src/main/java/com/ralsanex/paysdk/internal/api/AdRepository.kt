/*
 * Queries the ad slots for the configured gameId and reports ad events, both through
 * NetEngine.send with responses mapped by Mappers. slots needs no login. report first requires a
 * non-empty partnerOpenId and token from SessionManager and fails early without them. Empty
 * strings passed to report fall back to values from the AdSlot, SdkConfig or DeviceInfo.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.model.AdReportResult
import com.ralsanex.paysdk.model.AdSlot

/**
 * 广告位查询与广告上报。`partnerOpenId` 与 token 取自 [SessionManager]。
 */
internal class AdRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {

    /** 查询当前 gameId 的可用广告位。 */
    fun slots(callback: SdkCallback<List<AdSlot>>) {
        val fields = mutableParams()
        fields["channelKey"] = ChannelKey.value
        fields["gameId"] = config.gameId
        net.send(
            "ad/slots", ApiFields.AD_SLOTS, fields, true,
            { f -> net.apiRef.adSlots(f) },
            mapCallback(callback, { data -> Mappers.adSlots(data) })
        )
    }

    /**
     *@param reportNo 本次上报编号；为空时由 [DeviceInfo.reportNo] 生成。
     */
    fun report(slot: AdSlot, estMoney: Int, rewardName: String, rewardAmount: String, chId: String, reportNo: String, callback: SdkCallback<AdReportResult>) {
        val openId = session.partnerOpenId
        val token = session.token
        // If either credential is empty, the callback fails with PARTNER_TOKEN_INVALID (AUTH), and
        // the method returns before any field is built or any request is sent.
        if (openId.isEmpty() || token.isEmpty()) {
            callback.dispatchFailure(
                SdkException("PARTNER_TOKEN_INVALID", "广告上报需先登录",
                    SdkErrorCategory.AUTH)
            )
            return
        }
        // A non-empty reportNo is sent unchanged. Only "" is replaced by the value from
        // DeviceInfo.reportNo().
        val finalReportNo = reportNo.ifEmpty { DeviceInfo.reportNo() }
        val fields = mutableParams()
        fields["channelKey"] = ChannelKey.value
        fields["sdkVersionCode"] = config.sdkVersionCode
        fields["sdkVersionName"] = config.sdkVersionName
        fields["partnerOpenId"] = openId
        // The slot's gameId is used when present. For example, a slot gameId of "" with a config
        // gameId of "g1" sends "g1".
        fields["gameId"] = slot.gameId.ifEmpty { config.gameId }
        fields["adType"] = slot.adType
        fields["codeId"] = slot.codeId
        fields["slotId"] = slot.slotId
        // estMoney is sent as its decimal string, so 150 becomes "150".
        fields["estMoney"] = estMoney.toString()
        // Empty caller values for the reward name and amount fall back to the slot's own
        // rewardName and rewardAmount.
        fields["rewardName"] = rewardName.ifEmpty { slot.rewardName }
        fields["rewardNameAmount"] = rewardAmount.ifEmpty { slot.rewardAmount }
        // This imei comes from DeviceInfo.imei(), whereas activation sends DeviceInfo.deviceKey
        // under the same key.
        fields["imei"] = DeviceInfo.imei()
        fields["oaid"] = DeviceInfo.oaid()
        fields["chId"] = chId
        fields["reportNo"] = finalReportNo
        fields["token"] = token
        // version 为应用包版本
        fields["version"] = config.packageVersion
        net.send(
            "ad/report", ApiFields.AD_REPORT, fields, true,
            { f -> net.apiRef.adReport(f) },
            mapCallback(callback, { data -> Mappers.adReport(data) })
        )
    }
}
