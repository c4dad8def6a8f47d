/*
 * Lists three resume actions: none, mark background, probe and arm.
 */
package com.ralsanex.paysdk.internal.api

internal enum class ResumeAction { NONE, MARK_BACKGROUND, PROBE_AND_ARM }
