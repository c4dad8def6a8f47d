package com.ralsanex.paysdk.internal.util

/** 运行期开关。 */
object RuntimeFlags {
    /** 是否允许 http:// 明文请求。 */
    @Volatile
    var allowHttp: Boolean = false

    /** 是否为调试模式。 */
    @Volatile
    var debug: Boolean = false
}
