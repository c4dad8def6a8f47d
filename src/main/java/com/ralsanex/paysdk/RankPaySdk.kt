/*
 * Keeps one SdkCore in SdkBridge.core, created by init and cleared by release, and routes every
 * public call through it. Nearly every method reads that core once into a local. When it is null,
 * the method fails the callback through notInit, does nothing if a nullable callback is null, or
 * returns a neutral default such as false, 0, "" or an empty list. Login, pay and relaunch flows
 * chain SdkCallback.of wrappers. A login result is saved to the session before the caller sees it.
 * Payment then goes through login, the local realname check, pay-type choice and payFlow, with one
 * retry if the server demands realname. Methods that show UI first record their Activity on the
 * floater.
 */
package com.ralsanex.paysdk

import android.app.Activity
import android.content.Context

import com.ralsanex.paysdk.auth.LoginActivity
import com.ralsanex.paysdk.auth.RealnameActivity
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.ChannelPackageId
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.SdkBridge
import com.ralsanex.paysdk.internal.SdkCore
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.ActivationResult
import com.ralsanex.paysdk.model.AdReportResult
import com.ralsanex.paysdk.model.AdSlot
import com.ralsanex.paysdk.model.EventDictItem
import com.ralsanex.paysdk.model.EventReportResult
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.OrderStatus
import com.ralsanex.paysdk.model.PartnerInitResult
import com.ralsanex.paysdk.model.PayResult
import com.ralsanex.paysdk.model.ProductInfo
import com.ralsanex.paysdk.model.RealnameResult
import com.ralsanex.paysdk.model.RoleReport
import com.ralsanex.paysdk.model.TokenCheckResult
import com.ralsanex.paysdk.pay.PayLauncher
import com.ralsanex.paysdk.pay.PayTypeChooserDialog
import com.ralsanex.paysdk.wx.WxResultBus

/**
 * SDK 对外门面，全部为静态方法：先调用 [init]，再使用下列能力。
 * 未初始化时，带回调的方法以 notInit 失败回调（回调可空的方法则静默忽略）。
 */
object RankPaySdk {

    // ==================== 初始化 ====================

    /**
     * 初始化 SDK。已初始化时忽略重复调用；若想换配置，先 [release] 再 init。
     */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, config: SdkConfig, initCallback: SdkCallback<PartnerInitResult>? = null) {
        // Locking on the object makes the null check and the assignment one step, and release
        // takes the same lock. Without it, two racing init calls could both see null and both
        // build an SdkCore.
        synchronized(this) {
            // A second init is dropped entirely, even with a different config, so the first config
            // stays in force until release.
            if (SdkBridge.core != null) {
                SdkLog.w("RankPaySdk 已初始化，忽略重复 init（如需换配置先调用 release()）")
                return
            }
            // The core gets the application context. The caller's Activity, if it is one, is
            // handed separately to the floater, the launch realname check and the update checker
            // below.
            SdkBridge.core = SdkCore(context.applicationContext, config, initCallback)
            // 在 Activity 内调用时，把它记为当前前台 Activity
            if (context is Activity) SdkBridge.core?.floater?.noteForeground(context)
            SdkLog.i("initialized: ${config.redact()}")
            // When init is called with a non-Activity context, such as an Application,
            // realnameCheckOnLaunch and noteActivity both receive null.
            SdkBridge.core?.realnameCheckOnLaunch(context as? Activity)
            // 版本更新检查使用的 Activity
            SdkBridge.core?.update?.noteActivity(context as? Activity)
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = SdkBridge.core != null

    /** 释放 SDK 资源；之后可重新 [init]。 */
    @JvmStatic
    fun release() {
        // Releasing when not initialized does nothing. Otherwise the core releases its resources
        // before the reference is cleared, and from then on every facade method takes its
        // not-initialized path.
        synchronized(this) {
            SdkBridge.core?.release()
            SdkBridge.core = null
        }
    }

    /**
     * Callers copy this into a local c, so a release on another thread partway through a method
     * cannot make later steps of that method see null; they keep using the same instance.
     */
    private fun core(): SdkCore? = SdkBridge.core

    /**
     * Reports not-initialized as an ordinary failure through dispatchFailure, so callers handle it
     * the same way as a server error.
     */
    private fun notInit(callback: SdkCallback<*>) = callback.dispatchFailure(SdkException.notInit())

    // ==================== 全局事件 / 行为 ====================

    /** 设置会话监听；未 init 时忽略。 */
    @JvmStatic
    fun setSessionListener(listener: SessionListener?) {
        // A listener set before init is dropped, not stored for later, so hosts must call this
        // after init. Passing null clears the current listener.
        SdkBridge.core?.session?.setListener(listener)
    }

    /** 注册自定义支付拉起器；传 null 或未 init 时忽略。 */
    @JvmStatic
    fun registerPayLauncher(launcher: PayLauncher?) {
        // As with the listener, a launcher registered before init or after release is lost. It has
        // to be registered again for each new core.
        if (launcher != null) SdkBridge.core?.addLauncher(launcher)
    }

    /** 投递微信支付回调结果（errCode / errStr）。 */
    @JvmStatic
    fun deliverWxResult(errCode: Int, errStr: String?) {
        // Does not go through the core, so it works whether or not init has run.
        WxResultBus.deliver(errCode, errStr)
    }

    // ==================== 设备信息（可选增强）====================

    /** 把宿主已取得的 IMEI / OAID / AndroidID 交给 SDK。 */
    @JvmStatic
    @JvmOverloads
    fun supplyDeviceIds(imei: String? = null, oaid: String? = null, androidId: String? = null) =
        DeviceInfo.supply(imei = imei, oaid = oaid, androidId = androidId)

    /** 自定义日志输出，回调参数为 (priority, tag, message)。 */
    @JvmStatic
    fun setLogger(logger: ((priority: Int, tag: String, message: String) -> Unit)?) {
        // Goes straight to SdkLog, independent of init. Passing null is forwarded as is.
        SdkLog.handler = logger
    }

    /** 是否允许 SDK 收集设备标识。 */
    @JvmStatic
    fun setCollectDeviceId(enabled: Boolean) {
        // Sets DeviceInfo directly, with no core needed.
        DeviceInfo.setCollectDeviceId(enabled)
        SdkLog.d("collectDeviceId=$enabled")
    }

    /** 服务端时间相对本机的偏移量（毫秒）。未 init 返回 0。 */
    @JvmStatic
    fun serverTimeOffsetMillis(): Long = core()?.net?.timeSync?.offset ?: 0L

    // ==================== 包标识 ====================

    /** 【只读】当前生效的包标识。 */
    @JvmStatic
    fun packageId(): String = PackageId.value

    /**
     * 读取 APK 内嵌的渠道包标识并写入为当前包标识，同时写入渠道 key（读不到时写空串）。
     * context 为 null 或读不到渠道包标识时不写入，返回当前包标识。
     * 已登录时切换包标识只打印 warning。
     *
     * @return 写入后（或当前）生效的包标识
     */
    @JvmStatic
    fun applyPackageIdFromChannel(context: Context?): String? {
        // Needs no init. A null context leaves both the package id and the channel key untouched.
        if (context == null) return PackageId.value
        // When the APK carries no channel package id, the method returns early, before the channel
        // key line, so an older channel key stays in place.
        val channelPid = ChannelPackageId.read(context, true) ?: return PackageId.value
        // The channel key is written before the package id. A channel id without a key still
        // overwrites the key with "", so a previous key is not kept.
        ChannelKey.set(ChannelPackageId.readChannelKey(context) ?: "")
        // The warning does not stop the switch; the new value is written anyway. Before init
        // isLoggedIn() is false, so no warning is logged then.
        if (isLoggedIn() && channelPid != PackageId.value) {
            SdkLog.w("已登录才把 packageId 换成渠道值：服务端按旧分包发的 openId 会与新值对不上，下单大概率吃 PARTNER_OPENID_INVALID")
        }
        // Returns whatever PackageId.set reports as the value now in effect.
        return PackageId.set(channelPid)
    }

    // ==================== 悬浮球 ====================

    /** 展示/回收悬浮球；未 init 忽略。 */
    @JvmStatic
    fun setFloatingBall(enabled: Boolean) {
        // Only records the wish to show or hide the ball. Calling it before init is lost, so it
        // has to be repeated after init.
        SdkBridge.core?.floater?.enabled = enabled
    }

    /** 当前是否想显示悬浮球（你通过 [setFloatingBall] 表达的意图，非“当前是否真在屏上”）。未 init 返回 false。 */
    @JvmStatic
    fun isFloatingBallEnabled(): Boolean = SdkBridge.core?.floater?.enabled ?: false

    // ==================== 激活 & 初始化配置 ====================

    /** 上报激活（已弃用，见 Deprecated 说明）。回调为 null 时不通知结果。 */
    @Deprecated(
        message = "SDK 已在登录成功时自动上报激活；支付方式与客服信息分别可由 supportedPayTypes() / customerServiceInfo() " +
            "读到，无需宿主发起。只有确实要抢在登录前上报、或要 isFirstOpen 时才调",
        level = DeprecationLevel.WARNING)
    @JvmStatic
    @JvmOverloads
    fun activate(
        promoCode: String = "",
        chId: String = "",
        callback: SdkCallback<ActivationResult>?,
    ) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // A null callback becomes noop, so activation still runs and its result is discarded. If
        // the SDK is not initialized and the callback is null, nothing happens at all.
        c.activation.activate(promoCode, chId, callback ?: SdkCallback.noop())
    }

    /** 同步读取服务端下发的支付方式码列表；未下发或未初始化返回空。 */
    @JvmStatic
    fun supportedPayTypes(): List<String> = SdkBridge.core?.supportedPayTypes() ?: emptyList()

    /** 同步读取最近一次激活结果里的客服信息；无则空串。 */
    @JvmStatic
    fun customerServiceInfo(): String = SdkBridge.core?.activation?.lastResult?.kf ?: ""

    /** 强制刷新服务端初始化配置。 */
    @JvmStatic
    @JvmOverloads
    fun refreshInitConfig(callback: SdkCallback<PartnerInitResult>? = null) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // Like activate, a null callback still triggers the refresh, and the outcome is simply not
        // reported.
        c.refreshInit(callback ?: SdkCallback.noop())
    }

    /** 服务端初始化配置快照；未拉取到前为 null。 */
    @JvmStatic
    fun initConfig(): PartnerInitResult? = core()?.initConfig?.lastResult

    // ==================== 账号 ====================

    /** 打开登录页；本地已登录则直接回调。 */
    @JvmStatic
    fun login(activity: Activity, callback: SdkCallback<LoginResult>) = login(activity, false, callback)

    /**
     * 打开登录页。[forceUi] = true 时无视本地登录态强制弹登录页；false 时本地已登录就不弹、直接回调。
     * 登录成功后保存登录态，实名缺失时补弹实名。
     */
    @JvmStatic
    fun login(activity: Activity, forceUi: Boolean, callback: SdkCallback<LoginResult>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Records the Activity before either branch, so the floater follows the screen the login
        // started from even when no login page opens.
        c.floater.noteForeground(activity)
        // 已登录且不强制弹窗：直接回调，实名缺失则补一次实名
        if (!forceUi && c.session.isLoggedIn) {
            // In the cached branch the login page never opens; the result comes from the saved
            // session. If a login page does open, it gets an empty serverId plus the last phone
            // number, and its result is saved before the caller is told.
            val cached = c.session.cachedLoginResult()
            // The realname prompt runs before the success callback but does not gate it. Success
            // is reported even if the user cancels realname.
            promptRealname(activity, cached)
            callback.dispatchSuccess(cached); return
        }
        // 携带上次登录手机号回显到登录页
        LoginActivity.start(activity, "", c.session.tel, SdkCallback.of(
            { r -> c.session.save(r); promptRealname(activity, r); callback.dispatchSuccess(r) },
            { e -> callback.dispatchFailure(e) },
        ))
    }

    /** 登录成功后补一次实名认证：开关开且 realnameStatus==0（未实名）才弹。 */
    private fun promptRealname(activity: Activity, result: LoginResult) {
        // Reads the core again and stops if it is gone. Only status 0 opens the dialog: -1
        // (unknown) and 1 do not, and neither does a disabled realnameDialog. The dialog's outcome
        // is only logged, and the login caller never sees it.
        val c = core() ?: return
        if (!c.config.realnameDialog) return
        if (result.realnameStatus != LoginResult.REALNAME_MISSING) return
        SdkLog.i("login ok but realname missing, showing realname dialog")
        RealnameActivity.start(activity, SdkCallback.of(
            { SdkLog.i("realname verified") },
            { e -> SdkLog.i("realname deferred: ${e.code}") },
        ))
    }

    /** 实名认证弹窗；已实名(1)直接回调不弹。 */
    @JvmStatic
    fun requestRealname(activity: Activity, callback: SdkCallback<RealnameResult>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.floater.noteForeground(activity)
        // Status 0 and -1 both open the dialog. Only 1 returns at once, with a RealnameResult(1,
        // "", "") built locally and no network call.
        if (c.session.realnameStatus == LoginResult.REALNAME_DONE) {   // 仅已实名：直接回调不弹
            callback.dispatchSuccess(RealnameResult(LoginResult.REALNAME_DONE, "", "")); return
        }
        RealnameActivity.start(activity, callback)
    }

    /** 提交实名认证（实名姓名 + 身份证号）。 */
    @JvmStatic
    fun submitRealname(
        realName: String,
        idCardNo: String,
        callback: SdkCallback<RealnameResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Passes the caller's callback straight through, so the result is not written to the
        // session here.
        c.realname.submit(realName, idCardNo, callback)
    }

    /** 向服务端查询实名状态。 */
    @JvmStatic
    fun queryRealnameStatus(callback: SdkCallback<RealnameResult>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.realname.queryStatus(callback)
    }

    /** 本地实名状态：-1 未知、0 未实名、1 已实名。同步、无网络；未 init 为 -1。 */
    @JvmStatic
    fun realnameStatus(): Int = core()?.session?.realnameStatus ?: LoginResult.REALNAME_UNKNOWN

    /** 本地已实名快速判定：仅 [realnameStatus]==1。 */
    @JvmStatic
    fun isRealnameVerified(): Boolean = realnameStatus() == LoginResult.REALNAME_DONE

    /** 验证码登录；成功后保存登录态再回调。 */
    @JvmStatic
    fun loginBySms(
        tel: String,
        smsCode: String,
        smsToken: String,
        serverId: String,
        callback: SdkCallback<LoginResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // The session is saved before the caller's onSuccess runs, so isLoggedIn() is already true
        // inside it. Unlike login(activity, …), this path never prompts for realname.
        c.auth.loginBySms(tel, smsCode, smsToken, serverId, SdkCallback.of(
            { r -> c.session.save(r); callback.dispatchSuccess(r) },
            { e -> callback.dispatchFailure(e) },
        ))
    }

    /** 密码登录；成功后保存登录态再回调。 */
    @JvmStatic
    fun loginByPassword(
        tel: String,
        password: String,
        serverId: String,
        callback: SdkCallback<LoginResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Same save-then-callback order as the SMS login, also with no realname prompt.
        c.auth.loginByPassword(tel, password, serverId, SdkCallback.of(
            { r -> c.session.save(r); callback.dispatchSuccess(r) },
            { e -> callback.dispatchFailure(e) },
        ))
    }

    /** 发送登录验证码。 */
    @JvmStatic
    fun sendSmsCode(tel: String, sendToken: String, callback: SdkCallback<String>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.auth.sendSmsCode(tel, sendToken, callback)
    }

    /** 发送登录验证码（sendToken 取默认值）。 */
    @JvmStatic
    fun sendSmsCode(tel: String, callback: SdkCallback<String>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // The named argument leaves sendToken at the default of auth.sendSmsCode.
        c.auth.sendSmsCode(tel, callback = callback)
    }

    /** 是否已登录。未 init 返回 false。 */
    @JvmStatic
    fun isLoggedIn(): Boolean = core()?.session?.isLoggedIn ?: false

    /** 当前 openId。未登录/未初始化返回空串。 */
    @JvmStatic
    fun partnerOpenId(): String = core()?.session?.partnerOpenId ?: ""

    /** 当前 token。未登录/未初始化返回空串。 */
    @JvmStatic
    fun token(): String = core()?.session?.token ?: ""

    /** 当前会话是否已拿到下单签名密钥（非空即 true）。 */
    @JvmStatic
    fun hasSigningKey(): Boolean = !core()?.session?.gameKey.isNullOrEmpty()

    /** 校验 token 是否仍有效。 */
    @JvmStatic
    fun checkToken(callback: SdkCallback<TokenCheckResult>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.auth.checkToken(true, callback)
    }

    /** 退出登录。 */
    @JvmStatic
    @JvmOverloads
    fun logout(callback: SdkCallback<Unit>? = null) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // A null callback becomes noop, so the logout still goes ahead with no notice to the
        // caller.
        c.logout(callback ?: SdkCallback.noop())
    }

    /**
     * 接管已有登录态（openId + token）：写入会话后向服务端校验 token，
     * 有效则回调登录结果，无效回调 PARTNER_TOKEN_INVALID。openId 或 token 为空白时回调校验失败。
     */
    @JvmStatic
    @JvmOverloads
    fun adoptSession(
        partnerOpenId: String,
        token: String,
        expireTime: String = "",
        callback: SdkCallback<LoginResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Whitespace-only values count as blank. This check runs before the session is touched, so
        // invalid input changes nothing.
        val ok = partnerOpenId.isNotBlank() && token.isNotBlank()
        if (!ok) { callback.dispatchFailure(SdkException.validation("partnerOpenId 与 token 均不能为空")); return }
        // Values are trimmed when stored, so " abc " becomes "abc". checkToken takes no token
        // argument, so the adopted values have to be in the session before it runs.
        c.session.adopt(partnerOpenId.trim(), token.trim(), expireTime)
        c.auth.checkToken(true, SdkCallback.of({ r ->
            if (r.valid) {
                // The server's expiry replaces the caller's only when it is non-empty. Otherwise
                // the expireTime passed in, possibly "", stays.
                if (r.expireTime.isNotEmpty()) c.session.updateExpire(r.expireTime)
                c.autoActivate("adopted-session")
                callback.dispatchSuccess(c.session.cachedLoginResult())
            } else {
                // An empty server reason is replaced with a fixed message, and the error is raised
                // in the AUTH category.
                callback.dispatchFailure(SdkException("PARTNER_TOKEN_INVALID", r.reason.ifEmpty { "服务端判定令牌无效" }, SdkErrorCategory.AUTH))
            }
        }, { e -> callback.dispatchFailure(e) }))
    }

    /** 注销账号。 */
    @JvmStatic
    fun cancelAccount(callback: SdkCallback<Unit>?) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // A null callback becomes noop, so the cancellation still runs.
        c.cancelAccount(callback ?: SdkCallback.noop())
    }

    // ==================== 充值 ====================

    /** 拉取充值方案列表。 */
    @JvmStatic
    fun getProducts(callback: SdkCallback<List<ProductInfo>>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Products are loaded through payRepository, whose cachedProducts backs cachedProducts().
        c.payRepository.products(callback)
    }

    /** 最近一次拉取的充值方案快照；无则返回空列表。 */
    @JvmStatic
    fun cachedProducts(): List<ProductInfo> = core()?.payRepository?.cachedProducts ?: emptyList()

    /** 下单并拉起支付，使用指定的 [payType]；未登录先弹登录页。 */
    @JvmStatic
    fun pay(
        activity: Activity,
        productId: String,
        amount: Int,
        payType: String,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) = payWith(activity, productId, amount, payType, options, callback)

    /** 下单便捷重载：不传 payType，由 SDK 按可用支付方式直接选定或弹窗选择。 */
    @JvmStatic
    fun pay(
        activity: Activity,
        productId: String,
        amount: Int,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) = payWith(activity, productId, amount, null, options, callback)

    /** 共用下单入口：未登录则先弹登录页，登录成功保存登录态后继续下单。 */
    private fun payWith(
        activity: Activity,
        productId: String,
        amount: Int,
        payType: String?,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // Records the foreground Activity before any login or pay UI is shown.
        c.floater.noteForeground(activity)
        // 未登录：走登录页（带上次手机号），失败只回调
        if (!c.session.isLoggedIn) {
            // The login page gets the order's serverId and the last phone number. On success the
            // session is saved and the pay flow continues as if the user had been logged in. A
            // login failure or cancel ends the whole pay request with that error.
            LoginActivity.start(
                activity,
                options.serverId,
                c.session.tel,
                SdkCallback.of(
                    { r -> c.session.save(r); startPay(c, activity, productId, amount, payType, options, callback, allowRetry = true) },
                    { e -> callback.dispatchFailure(e) },
                ),
            ); return
        }
        startPay(c, activity, productId, amount, payType, options, callback, allowRetry = true)
    }

    /**
     * 执行下单+支付：开关开且未实名时先弹实名，实名成功后继续；[payType] 为 null 时先定支付方式码；
     * [allowRetry] 为 true 时，服务端拦下单要求实名、实名成功后再下单一次。
     */
    private fun startPay(
        c: SdkCore,
        activity: Activity,
        productId: String,
        amount: Int,
        payType: String?,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
        allowRetry: Boolean,
    ) {
        // Uses realnameUiEnabled, not config.realnameDialog as the other checks do. Only status 0
        // blocks payment. After realname succeeds, startPay runs again with the same arguments, so
        // this check is repeated.
        if (c.realnameUiEnabled && c.session.realnameStatus == LoginResult.REALNAME_MISSING) {
            SdkLog.i("pay blocked: realname missing")
            RealnameActivity.start(activity, SdkCallback.of(
                { startPay(c, activity, productId, amount, payType, options, callback, allowRetry) },
                { e -> callback.dispatchFailure(e) },
            ))
            return
        }
        // A null payType is resolved first, then startPay runs again with a concrete code, so the
        // second pass skips this branch.
        if (payType == null) {
            resolvePayType(c, activity, amount, options.productName,
                { method -> startPay(c, activity, productId, amount, method, options, callback, allowRetry) },
                { e -> callback.dispatchFailure(e) },
            )
            return
        }
        // 补实名后的重试只做一次
        val retry = { if (allowRetry) startPay(c, activity, productId, amount, payType, options, callback, allowRetry = false) }
        // The first call has allowRetry=true and is wrapped. The server returns
        // PARTNER_REALNAME_REQUIRED, realname succeeds, and retry calls startPay with
        // allowRetry=false. That second call gets the raw callback, so a repeated demand reaches
        // the caller as a failure.
        c.payFlow.pay(activity, productId, amount, payType, options,
            if (allowRetry) realnameIntercept(c, activity, retry, callback) else callback)
    }

    /** 定支付方式码：无可用方式→报错；只有一种→直接使用；多种→弹选择器，取消时回调 SDK_PAY_CANCELLED。 */
    private fun resolvePayType(
        c: SdkCore,
        activity: Activity,
        amount: Int?,
        productName: String?,
        onResolved: (serverPayCode: String) -> Unit,
        onFailed: (SdkException) -> Unit,
    ) {
        // amount and productName are only forwarded to the chooser dialog, which is why relaunch
        // can pass null for both.
        val available = c.payTypeChoices()
        // When the list is empty no dialog opens. The error message lists the server's
        // supportedPayTypes() so the gap between those and the usable choices can be seen.
        if (available.isEmpty()) {
            // 渠道开通的方式在本机都没有拉起器：不弹空选择框，直接报明确错误
            onFailed(SdkException.validation(
                "没有可用的支付方式：渠道开通的支付方式（${c.supportedPayTypes()}）在本机都没有拉起器。" +
                "微信/支付宝通道未打进包，或宿主用自己的支付中台时没先 registerPayLauncher()"))
            return
        }
        // With exactly one choice it is used without asking, so the user sees no chooser at all.
        if (available.size == 1) {
            SdkLog.i("支付方式只有一种（${available[0]}），跳过选择弹窗")
            onResolved(available[0])
        } else {
            // Dismissing the chooser without a pick fails the flow with SDK_PAY_CANCELLED in the
            // PAY category, not a validation error.
            PayTypeChooserDialog.show(activity, available, amount, productName,
                { method -> onResolved(method) },
                { onFailed(SdkException(
                    "SDK_PAY_CANCELLED", "已取消支付（未选择支付方式）", SdkErrorCategory.PAY)) },
            )
        }
    }

    /**
     * 包一层回调：拦下单返回的 `PARTNER_REALNAME_REQUIRED`（且实名弹窗开关开时）弹实名认证，
     * 实名成功则 [retry]，失败/取消原样回调；其余结果直接透传。
     */
    private fun realnameIntercept(
        c: SdkCore,
        activity: Activity,
        retry: () -> Unit,
        callback: SdkCallback<PayResult>,
    ): SdkCallback<PayResult> = object : SdkCallback<PayResult>() {
        // Successful payments pass straight through to the caller's callback.
        override fun onSuccess(result: PayResult) = callback.dispatchSuccess(result)
        override fun onFailure(error: SdkException) {
            // Both conditions must hold. With realnameDialog off, PARTNER_REALNAME_REQUIRED
            // reaches the caller unchanged, like any other error.
            if (error.code == "PARTNER_REALNAME_REQUIRED" && c.config.realnameDialog) {
                SdkLog.i("order blocked by server: PARTNER_REALNAME_REQUIRED")
                // If realname fails or is cancelled, the caller gets the realname error, not the
                // original order error.
                RealnameActivity.start(activity, SdkCallback.of(
                    { retry() },
                    { e -> callback.dispatchFailure(e) },
                ))
                return
            }
            callback.dispatchFailure(error)
        }
    }

    // ==================== 按商品下单 ====================

    /** 按商品下单并指定 [payType]：serverId / productName 由商品补全。 */
    @JvmStatic
    fun pay(
        activity: Activity,
        product: ProductInfo,
        payType: String,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) = payWith(activity, product.productId, product.amount, payType,
        options.filledFrom(product.serverId, product.productName), callback)

    /** 按商品下单，不传 payType：serverId / productName 由商品补全，支付方式由 SDK 选定。 */
    @JvmStatic
    fun pay(
        activity: Activity,
        product: ProductInfo,
        options: OrderOptions,
        callback: SdkCallback<PayResult>,
    ) = payWith(activity, product.productId, product.amount, null,
        options.filledFrom(product.serverId, product.productName), callback)

    /** 对已有订单重新拉起支付：与 [pay] 同一套方式定支付方式码。 */
    @JvmStatic
    fun relaunchPay(
        activity: Activity,
        gameOrderId: String,
        callback: SdkCallback<PayResult>,
    ) {
        // Unlike pay, relaunch does no login or local realname check before starting. Null amount
        // and name are passed to the chooser.
        val c = core()
        if (c == null) { notInit(callback); return }
        c.floater.noteForeground(activity)
        resolvePayType(c, activity, null, null,
            onResolved = { method -> relaunchPay(activity, gameOrderId, method, callback) },
            onFailed = { e -> callback.dispatchFailure(e) },
        )
    }

    /** 以指定 [payType] 对已有订单重新拉起支付；服务端要求实名时补实名后重试。 */
    @JvmStatic
    fun relaunchPay(
        activity: Activity,
        gameOrderId: String,
        payType: String,
        callback: SdkCallback<PayResult>,
    ) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.floater.noteForeground(activity)
        // retry calls payFlow.relaunch with the raw callback, so there is at most one realname
        // retry, and it skips the local realname check that startPay makes.
        val retry = { c.payFlow.relaunch(activity, gameOrderId, payType, callback) }
        c.payFlow.relaunch(activity, gameOrderId, payType, realnameIntercept(c, activity, retry, callback))
    }

    /** 查单：向服务端确认订单状态。 */
    @JvmStatic
    fun queryOrder(gameOrderId: String, callback: SdkCallback<OrderInfo>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        // The query goes straight to the repository, with no login check here.
        c.payRepository.queryOrder(gameOrderId, callback)
    }

    /** 订单状态是否代表已支付。 */
    @JvmStatic
    fun isPaidStatus(status: OrderStatus): Boolean = status.paid

    // ==================== 角色 ====================

    /** 上报游戏角色。 */
    @JvmStatic
    fun reportRole(role: RoleReport, callback: SdkCallback<Unit>?) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // A null callback becomes noop, so the report is still sent.
        c.role.report(role, callback ?: SdkCallback.noop())
    }

    // ==================== 广告 ====================

    /** 拉取广告位。 */
    @JvmStatic
    fun getAdSlots(callback: SdkCallback<List<AdSlot>>) {
        val c = core()
        if (c == null) { notInit(callback); return }
        c.ad.slots(callback)
    }

    /** 广告看完上报，金额与奖励取自广告位。 */
    @JvmStatic
    fun reportAdWatched(slot: AdSlot, callback: SdkCallback<AdReportResult>?) =
        reportAdWatched(slot, slot.unitPrice, slot.rewardName, slot.rewardAmount, "", "", callback)

    /** 广告看完上报；未指定的参数取自广告位或空串。 */
    @JvmStatic
    fun reportAdWatched(
        slot: AdSlot,
        estMoney: Int = slot.unitPrice,
        rewardName: String = slot.rewardName,
        rewardAmount: String = slot.rewardAmount,
        chId: String = "",
        reportNo: String = "",
        callback: SdkCallback<AdReportResult>? = null,
    ) {
        // There is no @JvmOverloads here, so Java sees only this seven-argument form and the
        // two-argument overload above. A null callback becomes noop.
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        c.ad.report(slot, estMoney, rewardName, rewardAmount, chId, reportNo, callback ?: SdkCallback.noop())
    }

    // ==================== 事件上报 ====================

    /** 拉取事件字典。 */
    @JvmStatic
    fun refreshEventDict(callback: SdkCallback<List<EventDictItem>>?) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // Unlike most methods here, a null callback is passed on as null, not swapped for noop.
        c.events.refreshDict(callback)
    }

    /** 记一条事件；返回是否接受。未 init 返回 false。 */
    @JvmStatic
    @JvmOverloads
    fun track(
        eventCode: String,
        serverId: String = "",
        roleId: String = "",
        eventData: Map<String, Any?>? = null,
    ): Boolean {
        val c = core() ?: return false   // 未 init 丢弃
        // Whether the event is accepted is decided by events.track. Before init the event is
        // dropped and false is returned.
        return c.events.track(eventCode, serverId, roleId, eventData)
    }

    /** 立即上报攒着的事件。 */
    @JvmStatic
    fun flushEvents(callback: SdkCallback<EventReportResult>?) {
        val c = core()
        if (c == null) { callback?.let { notInit(it) }; return }
        // A null callback is forwarded as null, the same way onBackground calls flush.
        c.events.flush(callback)
    }

    /** 当前攒着未报的事件条数。未 init 返回 0。 */
    @JvmStatic
    fun pendingEventCount(): Int = core()?.events?.queuedCount ?: 0

    // ==================== 生命周期 ====================

    /** 宿主进后台时调用：在后台线程冲刷一次事件。未 init 忽略。 */
    @JvmStatic
    fun onBackground() {
        val c = core() ?: return
        // The task captures c, so a flush submitted before a release still runs on the core that
        // existed at call time.
        Io.submit { c.events.flush(null) }
    }
}
