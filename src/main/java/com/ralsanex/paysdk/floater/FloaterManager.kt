/*
 * Shows a floating ball over the app's current foreground Activity, but only while it is enabled,
 * a session is logged in, the player has not hidden it for this session, and the Activity is not
 * one of the SDK's own screens. Activity resume/pause callbacks and noteForeground update host,
 * and session events either clear the hide flag or tear the ball down. Each of these paths ends in
 * refresh, which decides whether to attach or detach. Menu actions from the view are forwarded to
 * the constructor callbacks together with the Activity the view is mounted on.
 */
package com.ralsanex.paysdk.floater

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.SessionListener
import com.ralsanex.paysdk.auth.AgreementActivity
import com.ralsanex.paysdk.auth.LoginActivity
import com.ralsanex.paysdk.auth.RealnameActivity
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.pay.H5PayActivity
import com.ralsanex.paysdk.wx.RankPayWXEntryActivity

/**
 * 浮窗生命周期管理：登录态 + enabled + 可见 Activity → 自动挂 / 自动摘。
 *
 * 设计要点：
 *  - ActivityLifecycleCallbacks 注册到 applicationContext —— **仅** Application 实例能用；
 *    context 不是 Application 时 [attachLifecycle] 返回 false，不会自动挂载。
 *  - PaySDK 自身的 Activity 上不挂浮窗。
 */
internal class FloaterManager(
    private val appContext: Context,
    private val session: SessionManager,
    private val onRealname: (Activity) -> Unit,
    private val onBills: (Activity) -> Unit,
    private val onCustomer: (Activity) -> Unit,
    private val onLogout: (Activity) -> Unit,
    private val onCancel: (Activity) -> Unit
) {

    private var view: FloaterView? = null
    /**
     * Most recently reported foreground Activity; it can differ from attachedHost until refresh
     * runs.
     */
    private var host: Activity? = null
    /**
     * Activity the current view is mounted on; it is set and cleared together with view.
     */
    private var attachedHost: Activity? = null
    private var lifecycleRegistered = false
    /** 玩家选择本次隐藏后经 [hideForSession] 置 true，直到下次登录成功才恢复显示 */
    private var hiddenForSession = false

    /**
     * Registered with the session only while enabled is true, through the enabled setter.
     */
    private val sessionObserver = object : SessionListener {
        override fun onLoginSuccess(result: LoginResult) {
            hiddenForSession = false
            refresh()
        }

        override fun onSessionExpired(error: SdkException) {
            detach()
        }

        override fun onLogout() {
            detach()
        }
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            host = activity
            refresh()
        }

        override fun onActivityPaused(activity: Activity) {
            // The identity check keeps a pause of some other Activity from clearing a newer host.
            if (host === activity) host = null
            // pause 时先摘掉，resume 时再挂
            detach()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    var enabled: Boolean = false
        set(value) {
            // The equality guard keeps the observer from being added or removed twice for repeated
            // identical assignments.
            if (field == value) return
            field = value
            if (value) session.addObserver(sessionObserver) else session.removeObserver(sessionObserver)
            com.ralsanex.paysdk.internal.util.SdkLog.i("floatingBall=$value")
            refresh()
        }

    /** 上报当前前台 Activity；仅在 enabled 时生效 */
    fun noteForeground(activity: Activity) {
        // Lets a caller supply the host directly when lifecycle callbacks are not registered.
        if (!enabled) return
        host = activity
        refresh()
    }

    /**
     * 注册 lifecycle callbacks。
     *
     * 返回 `false` 表示"挂不上"。挂不上的两个原因：
     *  1. API < 23
     *  2. appContext 不是 Application 实例
     */
    fun attachLifecycle(): Boolean {
        // Repeated calls do not register the callbacks a second time.
        if (lifecycleRegistered) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            com.ralsanex.paysdk.internal.util.SdkLog.w(
                "悬浮球需要 Android 6.0(API 23) 以上，当前 API=${Build.VERSION.SDK_INT}，已跳过"
            )
            return false
        }
        val app = appContext as? Application
        if (app == null) {
            com.ralsanex.paysdk.internal.util.SdkLog.w("悬浮球需要 applicationContext 是 Application 实例，已跳过")
            return false
        }
        app.registerActivityLifecycleCallbacks(activityCallbacks)
        lifecycleRegistered = true
        return true
    }

    /** 释放：移除观察者、摘掉浮窗、注销 lifecycle callbacks。 */
    fun destroy() {
        // Runs whether or not enabled is true; enabled itself keeps its value.
        session.removeObserver(sessionObserver)
        detach()
        host = null
        if (lifecycleRegistered) {
            (appContext as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
            lifecycleRegistered = false
        }
    }

    // ── 内部 ────────────────────────────────────────────────

    private fun refresh() {
        val act = host
        // For example, if enabled is true and the session is logged in but the host is a
        // LoginActivity, shouldShow is false and any mounted view is removed.
        val shouldShow = enabled && !hiddenForSession && session.isLoggedIn && act != null && !isSdkActivity(act)
        if (!shouldShow || act == null) {
            detach()
            return
        }
        // Repeated resumes of the same Activity keep the existing view instead of remounting it.
        if (view != null && attachedHost === act) return  // 已挂在同一个 host 上
        attach(act)
    }

    private fun attach(activity: Activity) {
        // Tears down any view on a previous host first, so at most one view is ever mounted.
        detach()
        // If the content container is missing, the method returns early and view stays null, so
        // nothing is shown.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val v = FloaterView(
            context = activity,
            accountTextProvider = ::accountText,
            onRealname = { onRealname(activity) },
            onBills = { onBills(activity) },
            onCustomer = { onCustomer(activity) },
            onLogout = { onLogout(activity) },
            onCancel = { onCancel(activity) },
            onDismissForSession = { hideForSession() }
        )
        v.mount(content)
        view = v
        attachedHost = activity
        com.ralsanex.paysdk.internal.util.SdkLog.d("floating ball attached to ${activity.javaClass.simpleName}")
    }

    private fun detach() {
        val v = view ?: return
        // The view is released before it is removed from its parent.
        v.release()
        (v.parent as? ViewGroup)?.removeView(v)
        view = null
        attachedHost = null
    }

    /** 一次性隐藏：仅对当前会话生效；下次 [SessionListener.onLoginSuccess] 自动恢复 */
    private fun hideForSession() {
        hiddenForSession = true
        detach()
        com.ralsanex.paysdk.internal.util.SdkLog.i("floater hidden by player for this session")
    }

    /**
     * 显示串：优先 tel，其次 partnerOpenId 截断，都没有显示“账号 ***”。
     */
    internal fun accountText(): String {
        val tel = session.tel
        // A non-empty tel always wins over partnerOpenId.
        if (tel.isNotEmpty()) return "账号 $tel"
        val openId = session.partnerOpenId
        // For example, an openId of "abcdefghij" (10 chars) becomes "账号 abcd***ghij". An openId of
        // 8 chars or fewer falls through to "账号 ***".
        if (openId.length > 8) return "账号 ${openId.take(4)}***${openId.takeLast(4)}"
        return "账号 ***"
    }

    /** PaySDK 自身的 Activity 不挂浮窗 */
    private fun isSdkActivity(activity: Activity): Boolean =
        activity is LoginActivity ||
            activity is RealnameActivity ||
            activity is AgreementActivity ||
            activity is H5PayActivity ||
            activity is RankPayWXEntryActivity
}
