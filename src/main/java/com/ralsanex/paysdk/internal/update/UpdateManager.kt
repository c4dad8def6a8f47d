/*
 * Runs a forced self-update of the host app from an init config. onInitConfig compares the
 * installed versionCode, stores the config in pending and shows a blocking dialog on the tracked
 * foreground Activity. The dialog has one action button that dispatches on state: the same click
 * starts or retries the download, opens the unknown-sources settings page, or launches the
 * installer. poll reads progress from DownloadManager on a fixed delay, and verifyFile runs on a
 * worker and posts its result back. Every error path goes through fail(). The shared fields
 * pending, state and dialog are read by the lifecycle callbacks, by poll and by the posted verify
 * result.
 */
package com.ralsanex.paysdk.internal.update

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.R
import com.ralsanex.paysdk.floater.CustomerServiceDialog
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.api.CustomerRepository
import com.ralsanex.paysdk.internal.util.RuntimeFlags
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.PartnerInitResult

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.system.exitProcess

/**
 * SDK 强制更新流程：弹窗 → DownloadManager 下载并轮询进度 → MD5 / APK 头校验 → 安装。
 *
 * - 状态机：IDLE → DOWNLOADING → VERIFYING → (缺安装权限) NEED_PERMISSION → READY → install()；
 *   任一环节失败 → FAILED，再点按钮重新开始下载。
 * - 校验在 runOnWorker 上做，结果回主线程处理。
 * - 服务端未下发 MD5 时跳过 MD5，仍校验包名与 versionCode。
 * - needsUpdate 不再命中时撤销整个流程。
 * - 下载 id 存在 SharedPreferences，进程重启后可接上原下载；已下载的 APK 直接重新校验，不重下。
 */
internal class UpdateManager(
    private val appContext: Context,
    private val customer: CustomerRepository
) {
    /**
     * Each value has one branch in renderState and one in onActionClicked. DOWNLOADING and
     * VERIFYING share the same disabled button.
     */
    internal enum class State { IDLE, DOWNLOADING, VERIFYING, NEED_PERMISSION, READY, FAILED }

    // --- 待处理的强更下发（null = 不在更新流） ---
    internal var pending: PartnerInitResult? = null
    /**
     * Only onInitConfig, adoptDownload, beginVerify, install, fail and cancelFlow write this
     * field. poll stops rescheduling itself once the state leaves DOWNLOADING.
     */
    internal var state: State = State.IDLE

    /**
     * renderState and the progress updates in poll do nothing while this is null. The state can
     * therefore advance with no visible dialog, and it is redrawn when showDialog runs again.
     */
    private var dialog: ForceUpdateDialog? = null
    /**
     * Set by noteActivity and onActivityResumed. Cleared when that Activity is destroyed, or by
     * release.
     */
    private var foreground: Activity? = null
    private var lifecycleAttached = false
    /**
     * The in-memory id being polled, where -1 means none. The copy in prefs is what survives a
     * process restart.
     */
    private var downloadId: Long = -1L
    private var pollRunnable: Runnable? = null
    /**
     * settingsVisited and installAttempted only choose the button wording in renderState.
     * cancelFlow resets both.
     */
    private var settingsVisited = false
    private var installAttempted = false
    /**
     * fail() overwrites this, so a verification failure shows different text from a download
     * failure.
     */
    private var failTextRes = R.string.rankpay_update_failed

    /**
     * Holds the enqueued download id together with the latestVersionCode it was enqueued for.
     */
    private val prefs by lazy { appContext.getSharedPreferences("rankpay_update", Context.MODE_PRIVATE) }

    // --- Activity 生命周期：追踪 foreground（弹窗宿主） ---
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        // The resumed Activity always becomes the host. If an update is pending and no dialog is
        // showing, for example because the previous host was destroyed, the dialog is rebuilt on
        // this Activity.
        override fun onActivityResumed(activity: Activity) {
            foreground = activity
            // 回到前台时若仍在更新流中且弹窗未显示，重新弹出
            if (pending != null && (dialog == null || dialog?.isShowing() != true)) showDialog(activity)
        }
        override fun onActivityDestroyed(activity: Activity) {
            // Dropping a dialog whose host is dying stops it from holding that Activity. The next
            // onActivityResumed recreates the dialog.
            if (dialog?.host === activity) { dialog?.dismiss(); dialog = null }
            if (foreground === activity) foreground = null
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /** 记录当前宿主 Activity（正在 finish 的忽略）。 */
    fun noteActivity(activity: Activity?) {
        // Unlike onActivityResumed, this does not show the dialog. onInitConfig uses the recorded
        // host when a config arrives.
        if (activity != null && !activity.isFinishing) foreground = activity
    }

    /** 挂 Activity 生命周期回调；重复调用靠 flag 防重。 */
    fun attach() {
        attachLifecycle()
    }

    /** 拿到初始化配置后调用：命中强更则弹窗，不再命中则撤销进行中的流程。 */
    fun onInitConfig(result: PartnerInitResult) {
        // currentVersionCode returns 0 when the package lookup fails.
        val current = currentVersionCode()
        val need = result.needsUpdate(current)
        if (!need) {
            // 不再命中——撤销进行中的更新流程
            if (pending != null) {
                SdkLog.d("强更撤销：latest=${result.latestVersionCode} current=$current 不再命中")
                cancelFlow()
            }
            return
        }
        // 已经在流程中——不重开弹窗
        if (pending != null) return
        SdkLog.d("强更命中：current=$current -> latest=${result.latestVersionCode}")
        // pending must be set before the callbacks are attached, because onActivityResumed shows
        // the dialog only while pending is non-null.
        pending = result
        state = State.IDLE
        attachLifecycle()
        // If no live foreground Activity exists yet, the dialog waits for the next
        // onActivityResumed, which only fires when the callbacks were registered.
        foreground?.takeIf { !it.isFinishing }?.let { showDialog(it) }
    }

    /** 撤销流程并解除 Activity 生命周期回调。 */
    fun release() {
        // cancelFlow clears only in-memory state. The DownloadManager entry and the saved id in
        // prefs stay.
        cancelFlow()
        detachLifecycle()
        foreground = null
    }

    // ---------------- 弹窗生命周期 ----------------

    private fun attachLifecycle() {
        // Registration needs an Application context on API 23 or higher. Otherwise the callbacks
        // are never attached, and the dialog appears only through the immediate show in
        // onInitConfig.
        if (lifecycleAttached || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val app = appContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(lifecycle)
        lifecycleAttached = true
    }

    private fun detachLifecycle() {
        if (!lifecycleAttached) return
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(lifecycle)
        lifecycleAttached = false
    }

    private fun showDialog(host: Activity) {
        // Each call builds a new ForceUpdateDialog. onActivityResumed calls this only when no
        // dialog is showing.
        val p = pending ?: return
        val d = ForceUpdateDialog(host).apply {
            onAction = { onActionClicked() }
            onQuit = { quitGame() }
        }
        val desc = p.updateDesc.ifEmpty { host.getString(R.string.rankpay_update_desc_default) }
        d.show(p.latestVersionName, desc)
        dialog = d
        // Restores the button and status for the current state, so a dialog recreated mid-download
        // or after a failure shows the right action.
        renderState()
    }

    /** 按当前 state 刷新弹窗的进度区/状态文案/操作按钮。 */
    private fun renderState() {
        val d = dialog ?: return
        val host = d.host
        when (val s = state) {
            State.IDLE -> d.setAction(host.getString(R.string.rankpay_update_start))
            State.DOWNLOADING, State.VERIFYING -> {
                // The second argument disables the button. onActionClicked also ignores these
                // states, so a click that still arrives does nothing.
                d.setAction(host.getString(R.string.rankpay_update_start), false)
                if (s == State.VERIFYING) d.showStatus(host.getString(R.string.rankpay_update_verifying))
            }
            State.NEED_PERMISSION -> {
                d.showStatus(host.getString(R.string.rankpay_update_permission_hint))
                // 去过系统设置页后换成"返回"文案
                val res = if (settingsVisited) R.string.rankpay_update_permission_back else R.string.rankpay_update_permission_go
                d.setAction(host.getString(res))
            }
            State.READY -> {
                // 首次安装 / 已拉起过安装器后"再装一次"
                val res = if (installAttempted) R.string.rankpay_update_install_again else R.string.rankpay_update_install
                d.setAction(host.getString(res))
            }
            State.FAILED -> {
                d.showStatus(host.getString(failTextRes))
                d.setAction(host.getString(R.string.rankpay_update_retry))
            }
        }
    }

    private fun onActionClicked() {
        when (state) {
            // FAILED re-enters startDownload, which may reuse a finished file or a saved download
            // instead of enqueuing a new one.
            State.IDLE, State.FAILED -> startDownload()
            State.NEED_PERMISSION -> {
                // 已授权则直接安装，否则去系统设置页
                if (canInstall()) install() else goInstallSettings()
            }
            State.READY -> install()
            else -> Unit  // DOWNLOADING/VERIFYING 期间按钮置灰
        }
    }

    // ---------------- 下载 ----------------

    private fun startDownload() {
        val p = pending ?: return
        val uri = Uri.parse(p.packageDownloadUrl)
        // 下载地址必须是 HTTPS；http 仅在 allowHttp 打开时放行
        val scheme = uri.scheme?.lowercase()
        // Example: scheme "HTTPS" lowercases to "https" and passes. A null or "ftp" scheme is
        // rejected even when allowHttp is on.
        if (scheme != "https" && !(scheme == "http" && RuntimeFlags.allowHttp)) {
            SdkLog.w("强更下载地址非 HTTPS 且未开 allowHttp，拒绝下载：$scheme")
            fail(R.string.rankpay_update_failed)
            return
        }
        // The file name depends only on latestVersionCode, so an APK left over from an earlier
        // attempt at the same version is picked up below.
        val file = targetFile(p)

        // 进程被杀后恢复——之前的下载 id 还在且版本一致就接上
        val savedId = prefs.getLong(KEY_ID, -1L)
        // The saved id is reused only if it was saved for the same latestVersionCode. A config
        // with another version ignores it.
        val savedForThisVersion = savedId > 0L && prefs.getLong(KEY_VERSION, -1L) == p.latestVersionCode
        // 已有下载好的文件——直接校验。为本版本保存的下载 id 还在时文件可能只写了一半，
        // 交给下面按下载状态接上或重下
        if (file.exists() && file.length() > 0L && !savedForThisVersion) {
            beginVerify(file)
            return
        }
        if (savedForThisVersion) {
            // queryStatus returns -1 for an unknown id or a failed query. That case falls through
            // to clearing the id and enqueuing again.
            val status = queryStatus(savedId)
            when (status) {
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED -> { adoptDownload(savedId); return }
                // A successful record whose file is missing also falls through to a fresh
                // download.
                DownloadManager.STATUS_SUCCESSFUL -> if (file.exists()) { beginVerify(file); return }
            }
            clearSavedId()
        }
        enqueue(uri, file, p)
    }

    private fun enqueue(uri: Uri, file: File, p: PartnerInitResult) {
        // Creates the target directory and removes any stale file at the destination before the
        // new download writes there.
        file.parentFile?.mkdirs()
        if (file.exists()) file.delete()
        val request = DownloadManager.Request(uri)
            .setTitle(appContext.getString(R.string.rankpay_update_title))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationUri(Uri.fromFile(file))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        // Any exception from enqueue becomes the FAILED state instead of propagating.
        val id = try {
            dm().enqueue(request)
        } catch (e: Exception) {
            SdkLog.w("强更下载排队失败：${e.javaClass.simpleName} ${e.message}")
            fail(R.string.rankpay_update_failed); return
        }
        // Saving the version next to the id lets startDownload reattach after a process restart,
        // but only for the same version.
        prefs.edit().putLong(KEY_ID, id).putLong(KEY_VERSION, p.latestVersionCode).apply()
        adoptDownload(id)
    }

    /**
     * Shared by a fresh enqueue and by reattaching to a saved id.
     */
    private fun adoptDownload(id: Long) {
        downloadId = id
        state = State.DOWNLOADING
        renderState()
        startPolling()
    }

    private fun startPolling() {
        // stopPolling runs first, so restarting replaces the stored runnable instead of scheduling
        // another one.
        stopPolling()
        pollRunnable = Main.postDelayed(POLL_MS) { poll() }
    }

    private fun stopPolling() {
        Main.remove(pollRunnable)
        pollRunnable = null
    }

    private fun poll() {
        if (state != State.DOWNLOADING) return  // 被取消了——不再继续轮询
        val cursor: Cursor? = try {
            dm().query(DownloadManager.Query().setFilterById(downloadId))
        } catch (e: Exception) { null }
        // No row means the download was removed or the query threw. The saved id is dropped so a
        // retry enqueues fresh.
        if (cursor == null || !cursor.moveToFirst()) {
            cursor?.close()
            clearSavedId()
            fail(R.string.rankpay_update_failed)
            return
        }
        cursor.use { c ->
            val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            when (status) {
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PENDING -> {
                    val done = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. A total that is not
                    // positive means the size is still unknown, so an indeterminate bar is shown.
                    if (total > 0) dialog?.showProgress((done * 100 / total).toInt())
                    else dialog?.showProgressUnknown()
                }
                // Paused changes only the status text. Polling carries on.
                DownloadManager.STATUS_PAUSED -> dialog?.let { d ->
                    d.showStatus(d.host.getString(R.string.rankpay_update_paused))
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    stopPolling()
                    // The path is recomputed from pending instead of being read from the
                    // DownloadManager row.
                    pending?.let { beginVerify(targetFile(it)) }
                    return
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    SdkLog.w("强更下载失败：reason=$reason")
                    stopPolling()
                    clearSavedId()
                    // The partial file is deleted so the next startDownload does not take it as a
                    // complete download and verify it.
                    pending?.let { targetFile(it).delete() }
                    fail(R.string.rankpay_update_failed)
                    return
                }
            }
        }
        // Reached for running, pending, paused or any unlisted status.
        pollRunnable = Main.postDelayed(POLL_MS) { poll() }
    }

    // ---------------- 校验 ----------------

    private fun beginVerify(file: File) {
        val p = pending ?: return
        state = State.VERIFYING
        renderState()
        // verifyFile reads and hashes the whole APK, so it runs off the main thread. All state and
        // UI changes are posted back.
        Main.runOnWorker {
            val ok = verifyFile(file, p)
            Main.post {
                if (pending !== p) return@post  // 校验途中流被取消了——静默丢结果
                if (ok) {
                    clearSavedId()  // 校验通过——不再需要保存的下载 id
                    state = State.READY
                    renderState()
                    // Installs immediately after a successful verify. This either launches the
                    // installer or switches to NEED_PERMISSION.
                    install()
                } else {
                    // Deleting the rejected file forces a retry to download again instead of
                    // re-verifying the same bytes.
                    file.delete()
                    clearSavedId()
                    fail(R.string.rankpay_update_verify_failed)
                    // Runs after fail, so the dialog already shows the failure text when the
                    // customer service dialog opens.
                    onVerifyFailed()
                }
            }
        }
    }

    /** 校验失败：提示并拉起技术客服弹窗。 */
    private fun onVerifyFailed() {
        Toast.makeText(appContext, R.string.rankpay_update_verify_failed_toast, Toast.LENGTH_SHORT).show()
        // 弹窗宿主不可用时退回 foreground，再没有就放弃。
        val host = dialog?.host?.takeIf { !it.isFinishing }
            ?: foreground?.takeIf { !it.isFinishing }
            ?: return
        CustomerServiceDialog.showTechService(host, customer)
    }

    private fun verifyFile(file: File, p: PartnerInitResult): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        // (1) MD5 ——按 ChannelKey 取对应字段。字段未配不校验 MD5（仍校验包名/版本）。
        val expect = p.expectedMd5(ChannelKey.value)
        if (expect.isNotEmpty()) {
            val actual = fileMd5(file) ?: return false
            // The comparison ignores case, so an uppercase hex value from the server still matches
            // the lowercase output of fileMd5.
            if (!actual.equals(expect, ignoreCase = true)) {
                SdkLog.w("强更校验：MD5 不符 expect=$expect actual=$actual"); return false
            }
        } else {
            // The field name is used only in the log message.
            val needField = if (ChannelKey.value.isEmpty()) "baseFileMd5" else "packageFileMd5"
            SdkLog.w("强更校验：服务端未配 $needField，跳过 MD5（包名/版本照验）")
        }
        // (2) APK 头——包名一致且 versionCode 高于本包
        val info = appContext.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        if (info == null) { SdkLog.w("强更校验：APK 头解析失败"); return false }
        if (info.packageName != appContext.packageName) {
            SdkLog.w("强更校验：包名不符 ${info.packageName} != ${appContext.packageName}"); return false
        }
        // Example: with an installed versionCode of 120, an archive at 120 fails and 121 passes. A
        // same-version APK is therefore never offered for install.
        val packageVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        if (packageVer <= currentVersionCode()) {
            SdkLog.w("强更校验：包内 versionCode=$packageVer 不高于本包"); return false
        }
        return true
    }

    // ---------------- 安装 ----------------

    private fun install() {
        val p = pending ?: return
        // Checked again at install time. Without permission, the state becomes NEED_PERMISSION and
        // the button then leads to settings.
        if (!canInstall()) {
            state = State.NEED_PERMISSION
            renderState()
            return
        }
        val file = targetFile(p)
        val uri = try {
            // getUriForFile throws unless a FileProvider with this authority covers the file's
            // directory. That failure ends in FAILED.
            FileProvider.getUriForFile(appContext, "${appContext.packageName}.rankpay.fileprovider", file)
        } catch (e: Exception) {
            SdkLog.w("强更安装：FileProvider 取 uri 失败 ${e.message}")
            fail(R.string.rankpay_update_failed); return
        }
        // The read grant lets the installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // applicationContext 调 startActivity 要带 NEW_TASK
        try {
            appContext.startActivity(intent)
            // A successful launch does not mean the install finished. This flag only switches the
            // button label.
            installAttempted = true
            // 安装器拉起后弹窗保留，可再次安装
            state = State.READY
            renderState()
        } catch (e: ActivityNotFoundException) {
            SdkLog.w("强更安装：没有可用的安装器 ${e.message}")
            fail(R.string.rankpay_update_failed)
        }
    }

    /**
     * Before API 26 there is no per-app install-unknown-apps permission, so installing is always
     * allowed here.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || appContext.packageManager.canRequestPackageInstalls()

    private fun goInstallSettings() {
        // Opens the unknown-sources page for this package. After returning, the next click
        // rechecks canInstall.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // applicationContext 调 startActivity 要带 NEW_TASK
        try {
            appContext.startActivity(intent)
            settingsVisited = true
            renderState()
        } catch (e: ActivityNotFoundException) {
            SdkLog.w("强更安装：未知来源设置页打不开 ${e.message}")
            // 打不开就停在弹窗上，不做其他兜底。
        }
    }

    // ---------------- 退出 ----------------

    private fun quitGame() {
        SdkLog.d("强更卡：玩家选择退出游戏")
        // 结束宿主任务栈内的 Activity 后杀进程。
        dialog?.host?.finishAffinity()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    // ---------------- 失败 ----------------

    private fun fail(textRes: Int) {
        // Polling stops and the message is recorded before rendering, so renderState picks up the
        // new text.
        stopPolling()
        failTextRes = textRes
        state = State.FAILED
        renderState()
    }

    // ---------------- 清理 / 公共辅助 ----------------

    private fun cancelFlow() {
        stopPolling()
        dialog?.dismiss()
        dialog = null
        pending = null
        // The saved id in prefs is left in place, so a later matching config can reattach to the
        // same download.
        downloadId = -1L
        state = State.IDLE
        settingsVisited = false
        installAttempted = false
    }

    private fun dm(): DownloadManager =
        appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun queryStatus(id: Long): Int {
        val cursor: Cursor? = try {
            dm().query(DownloadManager.Query().setFilterById(id))
        } catch (e: Exception) { null }
        return cursor?.use { if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1 } ?: -1
    }

    private fun clearSavedId() {
        // Also resets downloadId. Called whenever the saved download is finished with, failed or
        // unusable.
        prefs.edit().remove(KEY_ID).remove(KEY_VERSION).apply()
        downloadId = -1L
    }

    private fun targetFile(p: PartnerInitResult): File {
        // 应用专属外部下载目录，取不到时退回内部 files/update；都无需存储权限。
        val dir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, "update")
        // Example: latestVersionCode 305 gives rankpay_update_305.apk in the chosen directory.
        return File(dir, "rankpay_update_${p.latestVersionCode}.apk")
    }

    private fun currentVersionCode(): Long = try {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (e: Exception) {
        SdkLog.w("强更判定：读本包 versionCode 失败 ${e.message}"); 0L
    }

    private fun fileMd5(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(65536)
                while (true) {
                    // read returns -1 at end of stream. A 0 also ends the loop.
                    val n = stream.read(buffer); if (n <= 0) break
                    digest.update(buffer, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 32-character string.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            SdkLog.w("强更校验：读文件算 MD5 失败 ${e.message}"); null
        }
    }

    /**
     * KEY_VERSION guards reuse of KEY_ID. POLL_MS is the delay between DownloadManager queries.
     */
    private companion object {
        const val KEY_ID = "download_id"
        const val KEY_VERSION = "download_version"
        const val POLL_MS = 500L
    }
}
