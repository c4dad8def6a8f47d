package com.ralsanex.paysdk.pay

import android.app.Activity

/**
 * 支付拉起策略。
 */
interface PayLauncher {
    /** 是否能处理该渠道类型 */
    fun supports(payType: String): Boolean

    /** 拉起收银台，结果经 [listener] 异步回调 */
    fun launch(activity: Activity, cashier: CashierParams, listener: LaunchListener)
}
