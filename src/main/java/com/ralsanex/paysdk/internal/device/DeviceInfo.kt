/*
 * Gathers device and network attributes for the SDK. Stable fields come straight from Build and
 * ConnectivityManager, and random tokens come from one shared SecureRandom. The identifiers imei,
 * oaid and androidId are injected through supply and are returned only while
 * setCollectDeviceId(true) is in effect, so supply and enable collection before reading them.
 * deviceKey falls back from the imei to an in-memory cache, then SharedPreferences, then a freshly
 * generated key, and androidId falls back from the supplied value to the system setting.
 */
package com.ralsanex.paysdk.internal.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.ralsanex.paysdk.internal.util.SdkLog
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference

/**
 * 设备信息采集。
 *
 * 两类字段：
 *  - **稳定字段**（直接取）：网络类型、UA、设备型号、系统版本、nonce、reportNo。
 *  - **隐私敏感标识符**（imei / oaid / androidId）：由上游通过 [supply] 注入，
 *    仅当 [setCollectDeviceId] 开启时才返回，否则返回 ""。
 */
internal object DeviceInfo {

    /** 三个隐私敏感标识符，由上游通过 [supply] 注入；未注入则为空串。 */
    private data class SuppliedIds(
        val imei: String = "",
        val oaid: String = "",
        val androidId: String = "",
    )

    private val supplied = AtomicReference(SuppliedIds())
    @Volatile private var collectEnabled = false

    /** 决定 [imei] / [oaid] / [androidId] 是否返回实际值。 */
    fun setCollectDeviceId(enabled: Boolean) { collectEnabled = enabled }

    // ---- 标识符注入入口 ----

    /**
     * 由上游在初始化阶段调用注入标识符。
     *
     * 任一参数传 `null` 或空串（去除首尾空白后）表示"未提供"，保留此前已注入的值。
     * 同步执行，并发注入不会互相覆盖掉对方的值。
     */
    @Synchronized
    fun supply(
        imei: String? = null,
        oaid: String? = null,
        androidId: String? = null,
    ) {
        // Each field is merged separately: supply(oaid = " x ") stores "x" and keeps the
        // previously supplied imei and androidId.
        val ids = supplied.get()
        supplied.set(
            SuppliedIds(
                imei = imei?.trim().orEmpty().ifEmpty { ids.imei },
                oaid = oaid?.trim().orEmpty().ifEmpty { ids.oaid },
                androidId = androidId?.trim().orEmpty().ifEmpty { ids.androidId },
            )
        )
    }

    fun imei(): String {
        if (collectEnabled) return supplied.get().imei
        return ""
    }

    /**
     * 设备标识取值：
     *   1. [imei] 非空 -> 返回之；
     *   2. 否则走持久化 key 兜底：首次生成形如 "sdk-<32位hex>" 的随机内容并存入本地，后续复用。
     */
    fun deviceKey(context: Context): String {
        // The imei is checked before the cache on every call, so enabling collection later
        // switches the result from the persisted key to the imei.
        imei().takeIf { it.isNotEmpty() }?.let { return it }
        cachedDeviceKey?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences("rankpay_device", Context.MODE_PRIVATE)
        var key = prefs.getString(PREF_DEVICE_KEY, null)
        if (key.isNullOrEmpty()) {
            // 本地尚无持久化 key 时，生成随机值
            val bytes = ByteArray(16).also { random.nextBytes(it) }
            // 16 random bytes become 32 hex chars, so the key is 36 chars including the prefix; a
            // negative byte such as -1 formats as "ff".
            key = "sdk-" + bytes.joinToString("") { "%02x".format(it) }
            // apply() writes asynchronously, so the in-memory cache set below is what makes later
            // calls in this process consistent.
            prefs.edit().putString(PREF_DEVICE_KEY, key).apply()
        }
        cachedDeviceKey = key
        return key
    }

    private const val PREF_DEVICE_KEY = "deviceKey"

    @Volatile private var cachedDeviceKey: String? = null

    fun oaid(): String {
        if (collectEnabled) return supplied.get().oaid
        return ""
    }

    // ---- androidId：上游 supply 注入，否则读取系统值兜底 ----

    fun androidId(context: Context): String {
        // Checked first so the system setting is never read while collection is off.
        if (!collectEnabled) return ""
        supplied.get().androidId.takeIf { it.isNotEmpty() }?.let { return it }
        return readAndroidId(context)
    }

    /** 兜底：读取系统 Settings.Secure.ANDROID_ID。 */
    private fun readAndroidId(context: Context): String {
        return try {
            val id = Settings.Secure.getString(
                context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID,) ?: ""
            // 过滤已知的固定伪值及过短的值
            if (id == "9774d56d682e549c" || id.length < 8) "" else id
        } catch (t: Throwable) {
            // Any failure yields "" and logs only the exception class name.
            SdkLog.w("androidId unavailable: ${t.javaClass.simpleName}")
            ""
        }
    }

    // ---- 稳定字段：直接取 ----

    fun userAgent(): String =
        "RankPaySdk/1.2.1 (Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL})"

    /** 操作系统版本，如 "14" */
    fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    /** 设备型号："品牌 型号" */
    fun deviceModel(): String = "${Build.BRAND} ${Build.MODEL}".trim()

    /**
     * 网络类型：`wifi` / `cellular` / `ethernet` / `other` / `none` / `unknown`。
     */
    fun networkType(context: Context): String = try {
        val mgr = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        // activeNetwork exists only from API 23, hence the split into two branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing active network or missing capabilities is reported as "none".
            val caps = mgr.getNetworkCapabilities(mgr.activeNetwork) ?: return "none"
            when {
                // Order matters: a network reporting both Wi-Fi and cellular transports is
                // classified as "wifi".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } else {
            @Suppress("DEPRECATION")
            when (mgr.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                null -> "none"
                else -> "other"
            }
        }
    } catch (t: Throwable) {
        "unknown"
    }

    /** 纯布尔判定：网络类型不为 "none" 即视为可用 */
    fun isNetworkAvailable(context: Context): Boolean = networkType(context) != "none"

    /** nonce：每次调用新生成的 32 位 hex */
    fun nonce(): String = randomHex(16)

    /** reportNo："sdk-" + 24 位随机 hex + "-" + 当前毫秒时间戳的 hex */
    fun reportNo(): String =
        "sdk-" + randomHex(12) + "-" + System.currentTimeMillis().toString(16)

    private const val HEX_CHARS = "0123456789abcdef"
    private val random = SecureRandom()

    private fun randomHex(bytes: Int): String {
        val buf = ByteArray(bytes)
        random.nextBytes(buf)
        val out = StringBuilder(bytes * 2)
        for (b in buf) {
            // Masking maps the signed byte to 0..255; for example -1 becomes 255, and both nibbles
            // index 'f'.
            val v = b.toInt() and 0xff
            out.append(HEX_CHARS[v ushr 4]).append(HEX_CHARS[v and 0x0f])
        }
        return out.toString()
    }
}
