/*
 * Two takeover outcomes: supersede and relaunch, or reject duplicate.
 */
package com.ralsanex.paysdk.internal.api

internal enum class Takeover {
    SUPERSEDE_AND_RELAUNCH,

    REJECT_DUPLICATE,
}
