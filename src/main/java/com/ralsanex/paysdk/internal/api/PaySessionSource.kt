/*
 * Single-method interface that starts a proactive renewal and reports a Boolean result.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.internal.net.NetCall

/**
 * 只暴露续期视角。
 */
fun interface PaySessionSource {

    fun renewProactively(onDone: (Boolean) -> Unit): NetCall
}
