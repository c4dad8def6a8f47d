/*
 * Fetches an image over http(s) and hands a Bitmap, or null on any failure, to the caller on the
 * main thread through Main.post. load checks the scheme, builds a request on one shared OkHttp
 * client, stores the Call in the returned RemoteImageCall and enqueues it. onResponse runs decode,
 * which streams the body under an 8MB cap, reads the image bounds, and decodes with a power-of-two
 * sample from sampleSize. The handle's cancel flag is checked before enqueueing, before and after
 * download, and before posting.
 */
package com.ralsanex.paysdk.internal.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.internal.device.DeviceInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 轻量 http(s) 远端图片加载（拉客二维码等），不引入三方图片库。
 *
 * 读 URL → 下载字节（限大小）→ BitmapFactory 带采样解码 → Bitmap。所有网络/解码异常都降级为 null，
 * 绝不崩溃。
 *
 * 下载与采样解码都在 OkHttp 回调线程进行，结果经 [Main] 投递到主线程。
 */
object RemoteImage {

    /**
     * The client is built on first load and then reused, and its pool keeps up to two idle
     * connections for 30 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(2, 30, TimeUnit.SECONDS))
            .build()
    }

    /** 响应体大小上限（8MB）。 */
    private const val MAX_BODY_BYTES = 8L * 1024 * 1024

    /** 采样解码的尺寸上限。 */
    private const val MAX_DECODE_SIZE = 1024

    /**
     * 异步加载 [url] 指向的图片；结果经 [Main] 投递，失败/非 http(s) 给 null。
     * 返回的句柄可用于取消请求。
     */
    fun load(url: String, onBitmap: (Bitmap?) -> Unit): RemoteImageCall {
        val handle = RemoteImageCall()
        val trimmed = url.trim()
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) {
            // 非 http(s) URL 不支持，直接给 null
            SdkLog.w("customer qrcode url 不是 http(s) 地址，跳过下载")
            Main.post { onBitmap(null) }
            return handle
        }
        // url throws IllegalArgumentException for an http(s) URL it cannot parse, so the request
        // is built inside the try and such a URL also delivers null.
        val call = try {
            val request = Request.Builder()
                .url(trimmed)
                .header("User-Agent", DeviceInfo.userAgent())
                .build()
            client.newCall(request)
        } catch (e: Exception) {
            SdkLog.w("customer qrcode 请求装配失败: ${e.javaClass.simpleName}")
            Main.post { onBitmap(null) }
            return handle
        }
        // Storing the call before reading the flag means a concurrent cancel either finds this
        // call and cancels it, or has already set the flag that the next line reads.
        handle.current.set(call)
        // 挂上 call 之后再检查取消，避免 cancel 先于 set 时漏掉
        if (handle.isCancelled) {
            call.cancel()
            // This early-cancel path still posts null, unlike the callbacks below, which post
            // nothing once cancelled.
            Main.post { onBitmap(null) }
            return handle
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (handle.isCancelled) return
                SdkLog.w("customer qrcode 下载失败: ${e.javaClass.simpleName}")
                Main.post { onBitmap(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns inside
                // decode.
                response.use { resp ->
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = decode(handle, resp)
                    } catch (e: Exception) {
                        SdkLog.w("customer qrcode 解码失败: ${e.javaClass.simpleName}")
                    } catch (e: OutOfMemoryError) {
                        // 内存不足时降级为 null
                        SdkLog.e("customer qrcode 解码内存不足: $trimmed", e)
                    }
                    if (!handle.isCancelled) Main.post { onBitmap(bitmap) }
                }
            }
        })
        return handle
    }

    /** 下载 + 采样解码；已取消、HTTP 失败、超限或无法解码时返回 null。 */
    private fun decode(handle: RemoteImageCall, resp: Response): Bitmap? {
        if (handle.isCancelled) return null
        if (!resp.isSuccessful) {
            SdkLog.w("customer qrcode 下载失败（HTTP ${resp.code}）")
            return null
        }
        val body = resp.body
        if (body == null) {
            SdkLog.w("customer qrcode 响应体为空")
            return null
        }
        // 先按 Content-Length 快速放弃，再在读取中累计字节兜底（无或不实的头）。
        if (body.contentLength() > MAX_BODY_BYTES) {
            SdkLog.w("customer qrcode 图片过大（${body.contentLength()} bytes），放弃加载")
            return null
        }
        val bytes = body.byteStream().use { input ->
            val out = ByteArrayOutputStream(64 * 1024)
            val buf = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                if (total > MAX_BODY_BYTES) {
                    SdkLog.w("customer qrcode 图片超过 ${MAX_BODY_BYTES / 1024 / 1024}MB 上限，放弃加载")
                    // Returning from inside the inline use closes the input stream before decode
                    // exits.
                    return null
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        if (handle.isCancelled) return null
        // A bounds-only pass reads width and height without allocating pixels, and bytes that are
        // not a decodable image leave them non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            SdkLog.w("customer qrcode 内容不是可解码的图片")
            return null
        }
        val inSample = sampleSize(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIZE)
        val opts = BitmapFactory.Options().apply { inSampleSize = inSample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /** 2 的幂采样率：再翻倍会使宽高都小于 [maxSize] 时停止，最大 1024。 */
    internal fun sampleSize(width: Int, height: Int, maxSize: Int): Int {
        if (maxSize <= 0 || width <= 0 || height <= 0) return 1
        var s = 1
        // Doubling goes on while either side divided by the next factor is still at least maxSize.
        // For 3000x2000 with 1024, 3000/2=1500 forces s=2; then 750 and 500 are both below 1024,
        // so 2 is returned and the bitmap decodes at about 1500x1000.
        while (width / (s * 2) >= maxSize || height / (s * 2) >= maxSize) {
            s *= 2
            // Once s reaches MAX_DECODE_SIZE the loop stops, so the sample never exceeds 1024.
            if (s >= MAX_DECODE_SIZE) break
        }
        return s
    }
}
