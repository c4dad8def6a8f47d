package com.ralsanex.paysdk.pay

/** 支付拉起回调（launcher 只产出“拉起结果”） */
interface LaunchListener {
    /** @param platform 拉起方式，如 "H5" */
    fun onLaunched(platform: String)

    /**
     * 拉起终态。成功不等于支付成功，仍应由上层查单确认。
     * @param success 是否已拉起/跳转（不代表支付成败）
     * @param code 状态/错误码
     * @param message 简要说明
     */
    fun onFinished(success: Boolean, code: String, message: String)
}
