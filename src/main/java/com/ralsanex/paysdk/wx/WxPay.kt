/*
 * Pushes the configured WeChat app id into WxConfig and drops the cached IWXAPI.
 */
package com.ralsanex.paysdk.wx

import com.ralsanex.paysdk.SdkConfig

/** 把 SdkConfig 中的微信 appId 写入 WxConfig，并清掉已缓存的 IWXAPI。 */
fun applyWxConfig(config: SdkConfig) {
    WxPayLauncher.WxConfig.wxAppId = config.wxAppId
    WxApiHolder.reset() // 下次 get 用最新 appId 重建
}
