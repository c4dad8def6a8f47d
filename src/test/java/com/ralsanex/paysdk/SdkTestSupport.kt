package com.ralsanex.paysdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ralsanex.partnerstub.PartnerStubServer
import com.ralsanex.paysdk.model.LoginResult
import com.ralsanex.paysdk.model.PartnerInitResult
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Shared by the tests: a config pointing at the stand-in server, and waiting on main-thread callbacks. */
object SdkTestSupport {

    fun config(server: PartnerStubServer): SdkConfig.Builder =
        SdkConfig.builder(server.baseUrl()).gameId(server.gameId()).allowHttp(true)

    /** Inits the SDK against [server], as [tweak] adjusts its config, and waits for the init result. */
    fun initSdk(server: PartnerStubServer, tweak: SdkConfig.Builder.() -> Unit = {}): PartnerInitResult {
        val init = Capture<PartnerInitResult>()
        RankPaySdk.init(RuntimeEnvironment.getApplication(), config(server).apply(tweak).build(), init)
        return init.await()
    }

    /**
     * Per test: starts the stand-in server, inits the SDK with [init] (none when null) and signs in when
     * [loggedIn]; afterwards releases the SDK, drops the logger and stops the server.
     */
    class SdkRule(
        private val init: (SdkConfig.Builder.() -> Unit)? = { realnameDialog(false) },
        private val loggedIn: Boolean = false,
    ) : ExternalResource() {
        lateinit var server: PartnerStubServer

        override fun before() {
            server = PartnerStubServer.start(0)
            init?.let { initSdk(server, it) }
            if (loggedIn) login()
        }

        override fun after() {
            RankPaySdk.release()
            RankPaySdk.setLogger(null)
            server.stop()
        }
    }

    /** Signs in (or up) [tel] by password, without UI. */
    fun login(tel: String = "13800000001", password: String = "abc12345"): LoginResult {
        val login = Capture<LoginResult>()
        RankPaySdk.loginByPassword(tel, password, "s1", login)
        return login.await()
    }

    /** The Activity the code asked to start next, created and resumed from its intent. */
    fun startedActivity(): Activity {
        var intent: Intent? = null
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        val type = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            Thread.sleep(10)
        }
    }

    /** A callback that records its outcome; [await] waits for it and returns the result or throws the error. */
    class Capture<T> : SdkCallback<T>() {
        @Volatile var result: T? = null
        @Volatile var error: SdkException? = null
        @Volatile var done = false
        override fun onSuccess(result: T) { this.result = result; done = true }
        override fun onFailure(error: SdkException) { this.error = error; done = true }
        fun await(): T { awaitMain { done }; error?.let { throw it }; return result as T }
        fun awaitError(): SdkException { awaitMain { done }; return error ?: error("expected a failure, got $result") }
    }

    /** Fills [file] with a zip with no entries whose APK Signing Block holds [payload] under the channel pair id. */
    fun channelApk(file: File, payload: String): File {
        val value = payload.toByteArray()
        val pairs = 12 + value.size
        val block = ByteBuffer.allocate(8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN)
        block.putLong((pairs + 24).toLong()).putLong((4 + value.size).toLong()).putInt(0x71777777).put(value)
        block.putLong((pairs + 24).toLong()).put("APK Sig Block 42".toByteArray())
        block.putInt(0x06054b50).putInt(0).putShort(0).putShort(0).putInt(0).putInt(8 + pairs + 24).putShort(0)
        return file.apply { writeBytes(block.array()) }
    }
}
