package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.model.RealnameResult

/**
 * 是否需要展示实名表单：有服务端结果时以其 done 为准，否则看本地状态是否为 1（已实名）。
 */
fun realnameFormNeeded(server: RealnameResult?, localStatus: Int): Boolean =
    !(if (server != null) server.done else localStatus == 1)
