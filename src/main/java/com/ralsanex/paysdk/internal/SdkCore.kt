/*
 * SdkCore builds every SDK component once, when it is constructed. Storage, the network engine and
 * the session come first, then the repositories built on them, then event tracking, the heartbeat,
 * the floating ball and the payment flow. The init block copies config into process-wide flags and
 * connects the network engine to the session for auth values and token expiry. It then starts the
 * init-config refresh, auto activation, the token check, event flushing, the heartbeat and the
 * floater. Floating-ball buttons call the private floater* methods, which open dialogs or reuse
 * cancelAccount and logout. release tears the components down in a fixed order.
 */
package com.ralsanex.paysdk.internal

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SessionListener
import com.ralsanex.paysdk.auth.AccountCancelDialog
import com.ralsanex.paysdk.auth.LogoutConfirmDialog
import com.ralsanex.paysdk.auth.RealnameActivity
import com.ralsanex.paysdk.auth.RealnameInfoDialog
import com.ralsanex.paysdk.floater.BillRecordsDialog
import com.ralsanex.paysdk.floater.CustomerServiceDialog
import com.ralsanex.paysdk.floater.FloaterManager
import com.ralsanex.paysdk.internal.api.AccountRepository
import com.ralsanex.paysdk.internal.api.ActivationGate
import com.ralsanex.paysdk.internal.api.ActivationRepository
import com.ralsanex.paysdk.internal.api.AdRepository
import com.ralsanex.paysdk.internal.api.AuthRepository
import com.ralsanex.paysdk.internal.api.BillRepository
import com.ralsanex.paysdk.internal.api.CustomerRepository
import com.ralsanex.paysdk.internal.api.HeartbeatRepository
import com.ralsanex.paysdk.internal.api.InitRepository
import com.ralsanex.paysdk.internal.api.PayFlow
import com.ralsanex.paysdk.internal.api.PayRepository
import com.ralsanex.paysdk.internal.api.RealnameRepository
import com.ralsanex.paysdk.internal.api.RoleRepository
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.event.EventTracker
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.storage.SecureStore
import com.ralsanex.paysdk.internal.update.UpdateManager
import com.ralsanex.paysdk.internal.util.RuntimeFlags
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.PartnerInitResult
import com.ralsanex.paysdk.model.RealnameResult
import com.ralsanex.paysdk.pay.AlipayLauncher
import com.ralsanex.paysdk.pay.H5PayLauncher
import com.ralsanex.paysdk.pay.PayLauncher
import com.ralsanex.paysdk.pay.PayTypeChooser
import com.ralsanex.paysdk.wx.WxPayLauncher
import com.ralsanex.paysdk.wx.applyWxConfig
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 是否需要展示实名表单：有服务端结果时以其 done 为准，否则看本地状态是否为 1（已实名）。
 */
fun realnameFormNeeded(server: RealnameResult?, localStatus: Int): Boolean =
    !(if (server != null) server.done else localStatus == LoginResult.REALNAME_DONE)

/**
 * SDK 内部装配与生命周期中心：构造时建好各组件并完成初始化；[autoActivate] 负责自动激活。
 */
internal class SdkCore(
    val context: Context,
    val config: SdkConfig,
    // 初始化配置刷新结果回调；为 null 时使用空回调。
    private val initCallback: SdkCallback<PartnerInitResult>? = null,
) {
    /**
     * Long-lived components get the application context, so an Activity passed as context is not
     * retained by them.
     */
    internal val appContext: Context = context.applicationContext

    // --- 数据层 ---
    val store = SecureStore(appContext)
    /**
     * Shared by every repository, the event tracker and the heartbeat repository, and shut down
     * last in release.
     */
    val net = NetEngine(appContext, config)
    /**
     * Shared by most repositories, the floater and the heartbeat; the init block also wires it
     * into net's providers.
     */
    val session = SessionManager(config, store)

    // --- 仓库 ---
    val auth = AuthRepository(config, net, session)
    val realname = RealnameRepository(config, net, session)
    val payRepository = PayRepository(config, net, session)
    val bill = BillRepository(config, net, session)
    val customer = CustomerRepository(config, net)
    /**
     * Its payTypes take priority over initConfig's in supportedPayTypes, and a successful auto
     * activation goes through this repository.
     */
    val activation = ActivationRepository(config, net, session)
    /**
     * Its results drive three other places: the heartbeat interval (lastResult), the fallback pay
     * types, and realnameUiEnabled (realnameEnabled).
     */
    val initConfig = InitRepository(config, net, session)
    val ad = AdRepository(config, net, session)

    // 事件上报：启动后自动定时上报，释放时先持久化未上报的事件。
    val events = EventTracker(appContext, config, net, session)

    // 账号（注销）。
    val account = AccountRepository(net, session)
    val role = RoleRepository(config, net, session)

    // 升级：初始化配置刷新成功后交给它评估（见 [refreshInit]）。
    val update = UpdateManager(appContext, customer)

    private val heartbeatRepository = HeartbeatRepository(net, session)
    /**
     * One tracker instance is shared by the heartbeat scheduler and payFlow, and it is detached in
     * release.
     */
    private val foreground = ForegroundTracker(appContext)
    /**
     * The interval is passed as a lambda, not a fixed number, so each time the scheduler reads it,
     * it sees the latest init result.
     */
    private val heartbeat =
        HeartbeatScheduler(config, session, foreground, heartbeatRepository) {
            // 心跳间隔取初始化配置下发值，尚未拿到时为 0
            initConfig.lastResult?.heartbeatIntervalSeconds ?: 0
        }

    // 悬浮球：各按钮回调到本类的 floater* 方法。
    val floater = FloaterManager(
        appContext, session,
        onRealname = ::floaterRealname,
        onBills = ::floaterBills,
        onCustomer = ::floaterCustomer,
        onLogout = ::floaterLogout,
        onCancel = ::floaterCancel,
    )

    /** 实名 UI 开关：配置开启实名弹窗，且初始化配置没有明确关闭实名。 */
    val realnameUiEnabled: Boolean
        get() = config.realnameDialog && initConfig.realnameEnabled != false

    // 支持的支付类型：优先取激活结果，为空时取初始化配置。
    fun supportedPayTypes(): List<String> =
        activation.payTypes.ifEmpty { initConfig.payTypes }

    // 可选支付类型：只保留有通道支持的类型。
    fun payTypeChoices(): List<String> =
        PayTypeChooser.resolve(supportedPayTypes()) { type ->
            (customLaunchers + builtinLaunchers).any { it.supports(type) }
        }

    // 自定义通道排在内置通道之前（见 [addLauncher]）。
    private val customLaunchers = CopyOnWriteArrayList<PayLauncher>()
    /**
     * Created on first access, so the built-in launchers are not built until payTypeChoices or
     * payFlow first asks for the channel list.
     */
    private val builtinLaunchers: List<PayLauncher> by lazy {
        listOf(
            AlipayLauncher(),
            WxPayLauncher(appContext),
            H5PayLauncher(config.h5Referer, config.h5TransitPage),
        )
    }

    // 支付流程：通道列表为自定义 + 内置，支付类型取 [supportedPayTypes]。
    val payFlow = PayFlow(
        config, payRepository, auth,
        launchers = { customLaunchers + builtinLaunchers },
        supportedPayTypes = ::supportedPayTypes,
        foreground = foreground,
    )

    // 自动激活门闩：同一时刻只发一次，失败后重新打开。
    private val autoActivatePending = AtomicBoolean(true)

    // 登录成功后触发自动激活。
    private val autoActivateObserver = object : SessionListener {
        // After a successful activation, or once the stored mark says it was already reported, the
        // latch stays closed for this instance, so later logins return at the first check.
        override fun onLoginSuccess(result: LoginResult) = autoActivate("login")
    }

    /**
     * Order matters here: flags, channel ids and the network providers are set before refreshInit
     * and autoActivate send requests, so those requests already carry the session's auth values.
     */
    init {
        DeviceInfo.setCollectDeviceId(config.collectDeviceId)
        // 分包标识与渠道 key 写入进程级槽，读不到时记空串。
        PackageId.set(ChannelPackageId.read(appContext) ?: "")
        ChannelKey.set(ChannelPackageId.readChannelKey(appContext) ?: "")
        RuntimeFlags.allowHttp = config.allowHttp
        RuntimeFlags.debug = config.debug
        SdkLog.enabled = config.debug
        applyWxConfig(config)
        // 请求鉴权：token 与 game_key 由会话提供；token 失效时通知会话。
        net.authorizationProvider = { session.authorization() }
        net.gameKeyProvider = { session.gameKey }
        net.onTokenInvalid = { error -> session.notifyExpired(error) }

        // Attached before refreshInit, because a successful refresh calls update.onInitConfig.
        update.attach()

        refreshInit(initCallback ?: SdkCallback.noop())

        // 已登录可立即触发；登录成功经监听触发。
        session.addObserver(autoActivateObserver)
        // The observer is registered before this check. A restored session activates here
        // directly, and the latch turns any overlapping login-triggered call into a no-op.
        if (session.isLoggedIn) autoActivate("restored-session")

        // 已登录且需要主动续期时，后台校验令牌。
        if (session.isLoggedIn && session.shouldRenewProactively()) {
            // The result is ignored here; only the side effects of checkToken matter.
            auth.checkToken(true, SdkCallback.noop())
        }

        events.startAutoFlush()
        heartbeat.start()
        // enabled is set from config only when attachLifecycle returns true; otherwise it is left
        // untouched.
        if (floater.attachLifecycle()) floater.enabled = config.floatingBall
    }

    // 自动激活：按 game_id + package_id 去重，已上报过则跳过。
    fun autoActivate(reason: String) {
        // Only the one caller that moves the latch from true to false continues; concurrent or
        // later callers return at once.
        if (!autoActivatePending.compareAndSet(true, false)) return
        val gameId = config.gameId
        val packageId = PackageId.value
        // 激活标记持久化在本地存储中
        val mark = store.getString("sdk_activation_mark")
        if (!ActivationGate.shouldReport(mark, gameId, packageId)) {
            SdkLog.d("activation already reported for $gameId/$packageId，跳过（触发点：$reason）")
            return
        }
        // On success the mark is persisted, so later processes skip the request. On failure the
        // latch is reset to true so the next login can retry, while the stored mark stays
        // unchanged.
        activation.activate("", "", SdkCallback.of(
            { a ->
                store.putString("sdk_activation_mark", ActivationGate.mark(gameId, packageId))
                SdkLog.i("auto activation done ($reason): firstOpen=${a.isFirstOpen} payTypes=${a.payTypes}")
            },
            { e ->
                // 失败时重新打开门闩，下次登录再试
                autoActivatePending.set(true)
                SdkLog.w("auto activation failed ($reason): ${e.code}，下次登录再试")
            },
        ))
    }

    // 刷新初始化配置：成功后先交给升级评估，再回调。
    fun refreshInit(callback: SdkCallback<PartnerInitResult>) {
        // The update manager sees the result before the caller's callback does; failures skip the
        // update step entirely.
        initConfig.refresh(SdkCallback.of(
            { r -> update.onInitConfig(r); callback.dispatchSuccess(r) },
            { e -> callback.dispatchFailure(e) },
        ))
    }

    /**
     * 启动实名自查：仅在开启实名弹窗且已登录时执行；本地已记录已实名则跳过，
     * 否则查询服务端状态后决定是否弹认证页，查询失败按本地状态判。
     */
    fun realnameCheckOnLaunch(activity: Activity?) {
        // This reads config.realnameDialog directly, so unlike realnameUiEnabled it ignores
        // initConfig's realnameEnabled.
        if (!config.realnameDialog || !session.isLoggedIn) return
        // A local status of 1 ends the check without any network request; 0 or -1 go on to the
        // server query.
        if (session.realnameStatus == LoginResult.REALNAME_DONE) {
            SdkLog.d("启动实名自查：本地已记录已实名，不查服务端")
            return
        }
        realname.queryStatus(SdkCallback.of(
            { r -> decideLaunchRealnameUi(activity, r) },
            { e ->
                SdkLog.i("启动实名自查查询失败（${e.code}），按本地状态判")
                decideLaunchRealnameUi(activity, null)
            },
        ))
    }

    /**
     * This runs in an async callback, so the session and the activity are checked again, since
     * either may have changed while the query was pending.
     */
    private fun decideLaunchRealnameUi(activity: Activity?, server: RealnameResult?) {
        // 服务端状态只认 0/1，其余回落本地状态
        val status = server?.realnameStatus?.takeIf { it == LoginResult.REALNAME_MISSING || it == LoginResult.REALNAME_DONE } ?: session.realnameStatus
        // Only 0 opens the page. For example, a server status of 2 falls back to the local status;
        // if that is -1, nothing is shown. A failed query (server null) also uses the local
        // status.
        if (status != LoginResult.REALNAME_MISSING) { // 1=已实名 / -1=未知 → 不弹
            SdkLog.i("启动实名自查：结论=$status（1 已实名 / 0 未实名 / -1 未知），不弹")
            return
        }
        // 会话已清或已有认证页进行中则不弹
        if (!session.isLoggedIn) {
            // A logout or expiry during the query would have cleared the session.
            SdkLog.i("启动实名自查：会话已无效被清，不弹")
            return
        }
        // A non-null pending callback means an auth page has already been started elsewhere.
        if (RealnameActivity.pendingCallback != null) {
            SdkLog.i("启动实名自查：已有认证框在进行中，不重复弹")
            return
        }
        // The activity may have finished while the query was in flight.
        if (activity == null || activity.isFinishing) {
            // 没有可用的 Activity 时不弹
            SdkLog.i("启动实名自查：未实名，但 init 没给可用的 Activity，弹窗交给后续 login()")
            return
        }
        SdkLog.i("启动实名自查：未实名，弹认证页")
        RealnameActivity.start(activity, SdkCallback.of(
            { SdkLog.i("realname verified at launch") },
            { e -> SdkLog.i("realname deferred at launch: ${e.code}") },
        ))
    }

    /** 悬浮球「实名」：查询状态后打开认证页或状态框；查询失败按本地状态。 */
    private fun floaterRealname(activity: Activity) = realname.queryStatus(SdkCallback.of(
        { openRealnameUi(activity, it) },
        { e ->
            SdkLog.w("realname status query failed: ${e.code}，退回本地状态")
            openRealnameUi(activity, null)
        },
    ))

    /** 悬浮球「账单」：展示账单记录。 */
    private fun floaterBills(activity: Activity) = BillRecordsDialog.show(activity, bill)

    /** 悬浮球「客服」：展示客服信息。 */
    private fun floaterCustomer(activity: Activity) = CustomerServiceDialog.show(activity, customer)

    /** 需要认证时打开认证页（成功后展示实名信息），否则直接展示实名信息。 */
    private fun openRealnameUi(activity: Activity, result: RealnameResult?) {
        if (realnameFormNeeded(result, session.realnameStatus)) {
            RealnameActivity.start(activity, SdkCallback.of({ RealnameInfoDialog.show(activity, it) }))
        } else {
            // With no server result, the info dialog gets a status-1 result with empty strings.
            RealnameInfoDialog.show(activity, result ?: RealnameResult(LoginResult.REALNAME_DONE, "", ""))
        }
    }

    /** 注销账号：成功后清除本地会话。 */
    fun cancelAccount(callback: SdkCallback<Unit>) = account.cancel(SdkCallback.of(
        {
            // The local session is cleared only after the server reports success; on failure the
            // user stays logged in locally.
            session.clear()
            callback.dispatchSuccess(Unit)
        },
        { e -> callback.dispatchFailure(e) },
    ))

    /** 悬浮球「注销」：确认后走 [cancelAccount]，并吐司提示结果。 */
    private fun floaterCancel(activity: Activity) = AccountCancelDialog.show(activity) {
        // The failure toast falls back to the error code when the error has no message.
        cancelAccount(SdkCallback.of(
            { toast(appContext.getString(R.string.rankpay_cancel_done)) },
            { e -> toast(appContext.getString(R.string.rankpay_cancel_failed, e.message ?: e.code)) },
        ))
    }

    /** 悬浮球「切换」：确认后退出登录。 */
    private fun floaterLogout(activity: Activity) = LogoutConfirmDialog.show(activity) {
        // The outcome is discarded; local state is already cleared inside logout before any
        // request is sent.
        logout(SdkCallback.noop())
    }

    /** 退出登录：先清本地会话；有 partnerOpenId 和 token 时再通知服务端，否则直接回调成功。 */
    fun logout(callback: SdkCallback<Unit>) {
        // Credentials are read before clear, because the server call needs them after the session
        // is wiped.
        val partnerOpenId = session.partnerOpenId
        val token = session.token
        session.clear()
        // For example, an empty token means the user is logged out locally and success is reported
        // with no network call.
        if (partnerOpenId.isEmpty() || token.isEmpty()) {
            callback.dispatchSuccess(Unit)
            return
        }
        auth.logout(partnerOpenId, token, SdkCallback.of(
            { callback.dispatchSuccess(Unit) },
            {
                // The caller receives a failure even though the local logout has already taken
                // effect.
                SdkLog.w("server-side logout failed (${it.code}): 本地已登出，旧令牌将在服务端活到自然过期（重登会换新令牌）")
                callback.dispatchFailure(it)
            },
        ))
    }

    /** 短吐司。 */
    internal fun toast(text: String) = Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()

    /** 注册自定义支付通道（排在内置之前）。 */
    fun addLauncher(launcher: PayLauncher) { customLaunchers.add(0, launcher) }

    /** 释放各组件。 */
    fun release() {
        // The UI and timers stop first; the network engine is shut down last, after events have
        // been persisted.
        floater.destroy()
        heartbeat.stop()
        update.release()
        payFlow.release()
        foreground.detach()
        // 先持久化未上报的事件，再停止定时上报
        events.persistNow(); events.stopAutoFlush()
        net.shutdown()
    }
}
