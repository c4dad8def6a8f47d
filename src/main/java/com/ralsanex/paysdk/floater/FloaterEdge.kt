/*
 * Four sides as enum constants: left, right, top and bottom.
 */
package com.ralsanex.paysdk.floater

internal enum class FloaterEdge {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
}
