/*
 * Helpers that raise or produce SdkException: requireParam builds its message only when the check
 * fails, and ioFailure passes an SdkException through unchanged but wraps anything else.
 */
@file:JvmName("IoKt")

package com.ralsanex.paysdk.internal.util

import com.ralsanex.paysdk.SdkException

@Throws(SdkException::class)
internal inline fun requireParam(value: Boolean, lazyMessage: () -> String) {
    if (!value) throw SdkException.validation(lazyMessage())
}

internal fun ioFailure(t: Throwable): SdkException = if (t is SdkException) t else SdkException.fromThrowable(t)
