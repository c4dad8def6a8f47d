/*
 * Three possible H5 launch decisions, each handled by H5PayLauncher.launch.
 */
package com.ralsanex.paysdk.pay

/** H5 支付启动决策。 */
sealed class H5Plan {
    data class Transit(val target: String) : H5Plan()
    data class InAppWebView(val url: String, val referer: String) : H5Plan()
    object Browser : H5Plan()
}
