/*
 * Keeps a single IWXAPI and rebuilds and registers it only when none exists or the requested app
 * id differs from the one it was built with.
 */
package com.ralsanex.paysdk.wx

import android.content.Context
import com.ralsanex.paysdk.internal.util.SdkLog
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.atomic.AtomicReference

/** 微信 IWXAPI 单例，appId 不变时复用同一实例。 */
internal object WxApiHolder {
    private val ref = AtomicReference<IWXAPI?>(null)
    private var boundAppId = ""

    @Synchronized
    fun get(context: Context, appId: String): IWXAPI? {
        return try {
            val current = ref.get()
            if (current == null || boundAppId != appId) {
                // The api is built from the application context with signature checking on. Any
                // Throwable during creation or registration is logged and turned into null.
                val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, /* checkSignature */ true)
                api.registerApp(appId)
                ref.set(api)
                boundAppId = appId
                api
            } else {
                current
            }
        } catch (t: Throwable) {
            SdkLog.e("IWXAPI create failed: ${t.javaClass.simpleName}: ${t.message}", t)
            null
        }
    }

    /**
     * Reads without the lock, so it returns null before the first get or after reset.
     */
    fun current(): IWXAPI? = ref.get()

    @Synchronized
    fun reset() {
        ref.set(null)
        boundAppId = ""
    }
}
