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

/**
 * 悬浮球视图：一个可拖动、松手贴边的球，点一下展开/收起菜单面板。铺满 content 但自身不吃触摸，
 * 只有球和面板响应。菜单项交给构造参数里的回调。
 */
internal class FloaterView(
    context: android.content.Context,
    private val accountTextProvider: () -> String,
    private val onRealname: () -> Unit,
    private val onBills: () -> Unit,
    private val onCustomer: () -> Unit,
    private val onLogout: () -> Unit,
    private val onCancel: () -> Unit,
    private val onDismissForSession: () -> Unit
) : android.widget.FrameLayout(context) {

    private val ball: android.view.View
    private val panel: android.view.View
    private val account: android.widget.TextView

    init {
        android.view.View.inflate(context, com.ralsanex.paysdk.R.layout.rankpaysdk_view_floater, this)
        ball = findViewById<android.view.View>(com.ralsanex.paysdk.R.id.rankpay_floater_ball)!!
        panel = findViewById<android.view.View>(com.ralsanex.paysdk.R.id.rankpay_floater_panel)!!
        account = findViewById<android.widget.TextView>(com.ralsanex.paysdk.R.id.rankpay_floater_account)!!
        ball.setOnTouchListener(BallDrag())
        item(com.ralsanex.paysdk.R.id.rankpay_floater_realname, onRealname)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_bills, onBills)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_customer, onCustomer)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_logout, onLogout)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_cancel, onCancel)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_toggle, onDismissForSession)
        item(com.ralsanex.paysdk.R.id.rankpay_floater_collapse) {}
        agreement(com.ralsanex.paysdk.R.id.rankpay_floater_user_agreement,
            com.ralsanex.paysdk.R.string.rankpay_agreement_user_url, com.ralsanex.paysdk.R.string.rankpay_agreement_user_label)
        agreement(com.ralsanex.paysdk.R.id.rankpay_floater_privacy,
            com.ralsanex.paysdk.R.string.rankpay_agreement_privacy_url, com.ralsanex.paysdk.R.string.rankpay_agreement_privacy_label)
    }

    /** 铺满 content 挂上；自身不可点，触摸会落到游戏画面上。 */
    fun mount(content: android.view.ViewGroup) {
        content.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** 摘下前调用：收起面板、解除监听，之后不再回调。 */
    fun release() {
        panel.visibility = GONE
        ball.setOnTouchListener(null)
    }

    private fun item(id: Int, action: () -> Unit) {
        findViewById<android.view.View>(id)!!.setOnClickListener {
            panel.visibility = GONE
            action()
        }
    }

    private fun agreement(id: Int, urlRes: Int, titleRes: Int) = item(id) {
        com.ralsanex.paysdk.auth.AgreementActivity.start(context, context.getString(urlRes), context.getString(titleRes))
    }

    private fun togglePanel() {
        if (panel.visibility == VISIBLE) {
            panel.visibility = GONE
            return
        }
        account.text = accountTextProvider()
        panel.visibility = VISIBLE
        panel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val ballY = ball.y.toInt()
        val up = panelUpwards(ballY, ball.height, panel.measuredHeight, height)
        panel.x = ball.x.coerceIn(0f, maxOf(0f, (width - panel.measuredWidth).toFloat()))
        panel.y = if (up) (ballY - panel.measuredHeight).toFloat() else (ballY + ball.height).toFloat()
    }

    /** 松手后贴到最近的边，并半掩在边外。 */
    private fun dock() {
        val size = ball.width
        val edge = nearestEdge(ball.x.toInt(), ball.y.toInt(), size, width, height)
        val (dx, dy) = dockOffset(edge, size)
        val x = when (edge) {
            FloaterEdge.LEFT -> 0f
            FloaterEdge.RIGHT -> (width - size).toFloat()
            else -> ball.x.coerceIn(0f, (width - size).toFloat())
        }
        val y = when (edge) {
            FloaterEdge.TOP -> 0f
            FloaterEdge.BOTTOM -> (height - size).toFloat()
            else -> ball.y.coerceIn(0f, (height - size).toFloat())
        }
        ball.x = x + dx
        ball.y = y + dy
    }

    private inner class BallDrag : OnTouchListener {
        private val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0f
        private var startY = 0f
        private var dragging = false

        override fun onTouch(v: android.view.View, event: android.view.MotionEvent): Boolean {
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY
                    startX = v.x; startY = v.y
                    dragging = false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (!dragging && Math.hypot(dx.toDouble(), dy.toDouble()) > slop) {
                        dragging = true
                        panel.visibility = GONE
                    }
                    if (dragging) {
                        v.x = startX + dx
                        v.y = startY + dy
                    }
                }
                android.view.MotionEvent.ACTION_UP -> if (dragging) dock() else togglePanel()
            }
            return true
        }
    }
}
