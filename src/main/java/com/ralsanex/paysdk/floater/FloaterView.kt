/*
 * Helpers for placing a floating ball. They pick the screen edge nearest the ball, give the offset
 * that pushes the ball half past that edge, and decide whether a panel opens above or below the
 * ball.
 */
package com.ralsanex.paysdk.floater

/**
 * 选出球中心到屏幕四条边的距离最近的那条边（= “贴哪条边”）。
 */
internal fun nearestEdge(ballX: Int, ballY: Int, ballSize: Int, width: Int, height: Int): FloaterEdge {
    val centerX = ballX + ballSize / 2
    val centerY = ballY + ballSize / 2
    val toLeft = centerX
    val toRight = width - centerX
    val toTop = centerY
    val toBottom = height - centerY
    val pairs = listOf(
        FloaterEdge.LEFT to toLeft,
        FloaterEdge.RIGHT to toRight,
        FloaterEdge.TOP to toTop,
        FloaterEdge.BOTTOM to toBottom,
    )
    // minBy keeps the first of equal distances, so ties resolve in list order. A ball centred
    // exactly in the width docks LEFT, not RIGHT.
    return pairs.minBy { it.second }.first
}

/**
 * 让球“踩”到某条边的唯一偏移值：球沿边法线推半个球径，恰好半掩在外。
 */
internal fun dockOffset(edge: FloaterEdge, ballSize: Int): Pair<Float, Float> {
    val halfBall = ballSize / 2f
    return when (edge) {
        FloaterEdge.LEFT -> -halfBall to 0f
        FloaterEdge.RIGHT -> halfBall to 0f
        FloaterEdge.TOP -> 0f to -halfBall
        FloaterEdge.BOTTOM -> 0f to halfBall
    }
}

/**
 * 面板是否向上展开：球下方放不下面板，且球上方空间比下方大时向上。
 */
internal fun panelUpwards(ballY: Int, ballSize: Int, panelHeight: Int, height: Int): Boolean {
    val spaceBelow = height - ballY - ballSize
    // Example: height 1000, ballY 700, ballSize 100, panelHeight 300 gives spaceBelow 200. Since
    // 200 < 300 and 700 > 200, the panel opens upwards.
    return spaceBelow < panelHeight && ballY > spaceBelow
}
