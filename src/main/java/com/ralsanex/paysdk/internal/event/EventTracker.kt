/*
 * Buffers analytics events in memory, mirrors them to a JSON file in app storage, and uploads them
 * in batches as a JSON array string. track validates and enqueues each event under lock, rewrites
 * the file after every change, and starts a flush once the batch size is reached. flush takes the
 * head of the queue together with the session identity and sends it. onReported then removes that
 * batch and may chain another flush on the main thread. The flushing flag lets only one upload run
 * at a time, while the auto-flush loop reschedules itself on Io for as long as its chain number is
 * the current autoFlushChain, and refreshDict fills the dictionary that track checks codes against.
 */
package com.ralsanex.paysdk.internal.event

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.api.mapCallback
import com.ralsanex.paysdk.internal.api.mutableParams
import com.ralsanex.paysdk.internal.device.DeviceInfo
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.EventDictItem
import com.ralsanex.paysdk.model.EventReportResult

import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 事件上报：内存队列 + 文件持久化 + JSON 数组批量上报。
 *
 *  - 字典非空时只接受字典里的 eventCode（[refreshDict] 拉取）；
 *  - 未登录（partnerOpenId 为空）时 [track] 直接丢弃事件；flush 时缺 token 则事件留在本地；
 *  - 队列达 [SdkConfig.eventBatchMaxSize] 或定时到期（[SdkConfig.eventFlushIntervalMs]）触发 flush；
 *  - 上报失败的事件保留在队列，下次 flush 重试；
 *  - 队列达 [SdkConfig.eventMaxQueueSize] 上限时丢最旧。
 */
internal class EventTracker(
    context: Context,
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager,
) {

    /**
     * Used only to write and read the queue file; the upload payload is built by hand with
     * JsonObject and JsonArray.
     */
    private val gson = Gson()
    /**
     * Oldest event sits at index 0; mutations happen inside synchronized(lock).
     */
    private val queue = mutableListOf<PendingEvent>()
    private val lock = Any()
    /**
     * Set by the flush that wins compareAndSet and cleared on each exit path: empty queue, missing
     * login, request failure (sink.onFailure) or success (onReported).
     */
    private val flushing = AtomicBoolean(false)
    /** Bumped by each startAutoFlush and stopAutoFlush; a timer chain that sees a newer value ends. */
    private val autoFlushChain = AtomicInteger(0)
    /**
     * Set just before a request is sent, whether or not it later succeeds; while it is still 0,
     * dueForFlush is true as soon as the queue is non-empty.
     */
    private val lastFlushAt = AtomicLong(0)
    private val dictCache = java.util.LinkedHashMap<String, EventDictItem>()
    /**
     * The file lives directly in filesDir, so mkdirs on its parent only makes sure that directory
     * exists.
     */
    private val queueFile = File(context.applicationContext.filesDir, QUEUE_FILE_NAME).also {
        it.parentFile?.mkdirs()
    }

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so queue, lock
        // and queueFile already exist when the restore runs.
        restoreFromDisk()
    }

    val queuedCount: Int
        get() = synchronized(lock) { queue.size }

    /** 当前已拉取的事件字典 eventCode 集合。 */
    val knownEvents: Set<String>
        get() = synchronized(lock) { dictCache.keys.toSet() }

    // ------------------------------------------------------------------
    //  事件字典
    // ------------------------------------------------------------------

    /** 拉取事件字典，并更新 dictCache 用于后续 [track] 校验。 */
    fun refreshDict(callback: SdkCallback<List<EventDictItem>>?) {
        val params = mutableParams().apply {
            this["channelKey"] = ChannelKey.value
            // The gameId here comes from the session login, while flush sends config.gameId.
            this["gameId"] = session.loginGameId
        }
        net.send(
            endpoint = "event/dict",
            fields = ApiFields.EVENT_DICT,
            params = params,
            callback = mapCallback(
                callback = callback ?: SdkCallback.noop(),
                mapper = { Mappers.eventDict(it) },
                after = { list ->
                    synchronized(lock) {
                        // Clearing first makes the dictionary replace rather than merge, so codes
                        // dropped from the server list stop passing track.
                        dictCache.clear()
                        list.forEach { dictCache[it.eventCode] = it }
                    }
                    SdkLog.d("event dict refreshed: ${list.size} events")
                },
            ),
            sender = { net.apiRef.eventDict(it) },
        )
    }

    // ------------------------------------------------------------------
    //  入队 + 自动 flush 判定
    // ------------------------------------------------------------------

    /**
     * 入队一条事件：未登录或 eventCode 不在已发布字典里则丢弃；
     * 队列达 [SdkConfig.eventBatchMaxSize] 即刻 flush 一次。
     */
    fun track(
        eventCode: String,
        serverId: String,
        roleId: String,
        eventData: Map<String, Any?>?,
    ): Boolean {
        if (eventCode.isBlank()) return false
        if (session.partnerOpenId.isEmpty()) {
            SdkLog.d("event dropped (not logged in): $eventCode")
            return false
        }
        // 字典为空时直接放过，否则严格校验
        // A copy taken under the lock, so a concurrent refreshDict cannot change it while it is read.
        val known = synchronized(lock) { dictCache.keys.toSet() }
        if (known.isNotEmpty() && eventCode !in known) {
            SdkLog.w("event dropped (not in published dict): $eventCode")
            return false
        }
        // 序列化 eventData 为 JSON 串（原样透传），超过 EVENT_DATA_MAX 直接拒绝
        val dataJson = eventData?.let { serializeEventData(it) } ?: ""
        // Length counts characters of the serialized JSON; a null eventData becomes "" and always
        // passes. A map serializing to 2049 characters is rejected, one at 2048 is kept.
        if (dataJson.length > EVENT_DATA_MAX) {
            SdkLog.w("event dropped (eventData too long): $eventCode ${dataJson.length}")
            return false
        }
        // reportNo is the key restoreFromDisk dedupes on and the id onReported reads from
        // result.rejected.
        val evt = PendingEvent(
            reportNo = DeviceInfo.reportNo(),
            eventCode = eventCode,
            eventTime = System.currentTimeMillis(),
            serverId = serverId,
            roleId = roleId,
            eventData = dataJson,
        )
        var shouldFlush = false
        synchronized(lock) {
            // 命中上限：丢最旧（FIFO）
            if (queue.size >= config.eventMaxQueueSize) {
                // Example: with a limit of 100 and 100 queued, drop is 1, so after the add below
                // the queue is back at 100.
                val drop = (queue.size - config.eventMaxQueueSize + 1).coerceAtLeast(1)
                repeat(drop) { if (queue.isNotEmpty()) queue.removeAt(0) }
                SdkLog.w("event queue overflow, dropped oldest $drop events")
            }
            queue.add(evt)
            // The whole queue is rewritten on every enqueue, so the file mirrors memory after each
            // successful track.
            persist()
            if (queue.size >= config.eventBatchMaxSize) shouldFlush = true
        }
        // Called after leaving the lock because flush takes lock itself for its snapshot before
        // sending.
        if (shouldFlush) flush(null)
        return true
    }

    // ------------------------------------------------------------------
    //  上报
    // ------------------------------------------------------------------

    /** 一次性把队列里的事件报上去（批量 JSON 数组）。失败保留待下次。 */
    fun flush(callback: SdkCallback<EventReportResult>?) {
        // A concurrent caller fails at once instead of waiting; track and the timer pass a null
        // callback, so for them this is a silent return.
        if (!flushing.compareAndSet(false, true)) {
            callback?.dispatchFailure(
                SdkException("SDK_INVALID_ARGUMENT", "\u4e0a\u4e00\u6b21\u4e8b\u4ef6\u4e0a\u62a5\u4ecd\u5728\u8fdb\u884c\u4e2d", SdkErrorCategory.VALIDATION)
            )
            return
        }

        val snapshot: Triple<List<PendingEvent>, String, String>? = synchronized(lock) {
            if (queue.isEmpty()) null
            else {
                // Example: 75 queued with a batch size of 50 sends indices 0 to 49 and leaves 25
                // for a later flush.
                val batch = queue.take(config.eventBatchMaxSize)
                // partnerOpenId and token are read in the same critical section as the batch, so
                // all three reflect one moment.
                Triple(batch, session.partnerOpenId, session.token)
            }
        }
        if (snapshot == null) {
            flushing.set(false)
            callback?.dispatchSuccess(EventReportResult(0, 0, emptyList()))
            return
        }
        val (batch, partnerOpenId, token) = snapshot
        // The batch is not removed, so the events stay in memory and on disk until a flush after
        // login can send them.
        if (partnerOpenId.isEmpty() || token.isEmpty()) {
            flushing.set(false)
            callback?.dispatchFailure(
                SdkException("PARTNER_TOKEN_INVALID", "\u672a\u767b\u5f55\uff0c\u4e8b\u4ef6\u6682\u5b58\u672c\u5730\u7b49\u5f85\u767b\u5f55\u540e\u4e0a\u62a5",
                    SdkErrorCategory.AUTH)
            )
            return
        }

        lastFlushAt.set(System.currentTimeMillis())
        val eventsJson = serializeEvents(batch)
        val params = mutableParams().apply {
            this["channelKey"] = ChannelKey.value
            this["sdkVersionCode"] = config.sdkVersionCode
            this["sdkVersionName"] = config.sdkVersionName
            this["partnerOpenId"] = partnerOpenId
            this["gameId"] = config.gameId
            this["packageId"] = PackageId.forSignedField()
            this["events"] = eventsJson
            this["imei"] = DeviceInfo.imei()
            this["oaid"] = DeviceInfo.oaid()
            this["androidid"] = DeviceInfo.androidId(net.appContext)
            // chId and ip are always sent as empty strings.
            this["chId"] = ""
            this["ip"] = ""
            this["token"] = token
            this["version"] = config.packageVersion
        }
        // sink only forwards outcomes to the caller; on success, the queue cleanup and the
        // flushing reset happen in onReported through mapCallback's onSuccess hook.
        val sink = object : SdkCallback<EventReportResult>() {
            override fun onSuccess(result: EventReportResult) {
                callback?.dispatchSuccess(result)
            }

            override fun onFailure(error: SdkException) {
                flushing.set(false)
                SdkLog.w("event flush failed (${error.code}), $queuedCount events remain")
                callback?.dispatchFailure(error)
            }
        }
        net.send(
            endpoint = "event/report",
            fields = ApiFields.EVENT_REPORT,
            params = params,
            callback = mapCallback(
                callback = sink,
                mapper = { Mappers.eventReport(it) },
                after = { result -> onReported(batch, result) },
            ),
            sender = { net.apiRef.eventReport(it) },
        )
    }

    private fun onReported(batch: List<PendingEvent>, result: EventReportResult) {
        val rejectedNos = result.rejected.map { it.reportNo }.toSet()
        // 本批事件（含 rejected）全部从队列删除，rejected 的不重发
        synchronized(lock) {
            // Matching on batch.contains keeps any events that track added during the request;
            // rejected events are removed as well and never resent.
            queue.removeAll { evt -> batch.contains(evt) }
            persist()
        }
        // Cleared only once the batch is gone, so a flush that starts now cannot snapshot it again.
        flushing.set(false)
        if (result.rejected.isNotEmpty()) {
            SdkLog.w("events rejected by server: ${result.rejected}")
        }
        // 结果里没有计数的事件只记日志
        val leftover = batch.size - result.accepted - result.duplicated - rejectedNos.size
        if (leftover > 0) {
            SdkLog.w("$leftover events unaccounted for in report result")
        }
        // 队列仍达到 flush 阈值时自动再 flush
        if (synchronized(lock) { queue.size } >= config.eventBatchMaxSize) {
            // flushing was cleared after the batch was removed, so the posted flush can claim it
            // once this callback has returned.
            Main.post { flush(null) }
        }
    }

    /** flush 失败：事件保留在队列，下次重试。 */
    fun onFlushFailed() {
        flushing.set(false)
    }

    // ------------------------------------------------------------------
    //  定时 flush
    // ------------------------------------------------------------------

    /** 是否该 flush：队列非空且自上次 flush 起超过间隔。 */
    fun dueForFlush(): Boolean {
        val now = System.currentTimeMillis()
        // The return inside the synchronized block leaves dueForFlush directly and releases the
        // lock.
        synchronized(lock) { if (queue.isEmpty()) return false }
        return now - lastFlushAt.get() >= config.eventFlushIntervalMs
    }

    fun startAutoFlush() {
        scheduleNext(autoFlushChain.incrementAndGet())
    }

    fun stopAutoFlush() {
        autoFlushChain.incrementAndGet()
    }

    private fun scheduleNext(chain: Int) {
        Io.runDelayed(config.eventFlushIntervalMs) {
            // Stopping takes effect at the next tick: the pending task still runs once but returns
            // without rescheduling. A later start has begun its own chain, so this one ends too.
            if (chain != autoFlushChain.get()) return@runDelayed
            if (dueForFlush() && !flushing.get()) flush(null)
            // Rescheduling happens whether or not a flush ran, so the check repeats every
            // eventFlushIntervalMs until stopped.
            scheduleNext(chain)
        }
    }

    // ------------------------------------------------------------------
    //  序列化 + 持久化
    // ------------------------------------------------------------------

    /**
     * 服务端 `events` 形参：JSON 数组，字段名 reportNo / eventCode / eventTime，
     * serverId / roleId / eventData 非空时才写入。
     * eventData 直接用 value 透传（已经是 JSON 串，这里作为字符串字段写入）。
     */
    private fun serializeEvents(batch: List<PendingEvent>): String {
        val arr = JsonArray()
        for (e in batch) {
            val obj = JsonObject().apply {
                addProperty("reportNo", e.reportNo)
                addProperty("eventCode", e.eventCode)
                // eventTime is written as a JSON number of epoch milliseconds.
                addProperty("eventTime", e.eventTime)
                if (e.serverId.isNotEmpty()) addProperty("serverId", e.serverId)
                if (e.roleId.isNotEmpty()) addProperty("roleId", e.roleId)
                // eventData is added as a string value, so its JSON is escaped inside the outer
                // object, e.g. {"eventData":"{\"lv\":3}"}.
                if (e.eventData.isNotEmpty()) addProperty("eventData", e.eventData)
            }
            arr.add(obj)
        }
        return arr.toString()
    }

    /** eventData Map → JSON 串；数字、布尔原样写入，null 写 JSON null，其余转字符串。 */
    private fun serializeEventData(data: Map<String, Any?>): String {
        val obj = JsonObject()
        for ((k, v) in data) {
            // Example: lv=3, vip=true, tag=null, t=listOf(1) gives
            // {"lv":3,"vip":true,"tag":null,"t":"[1]"}; nested maps and lists become their
            // toString text.
            when (v) {
                null -> obj.add(k, JsonNull.INSTANCE)
                is Number -> obj.addProperty(k, v)
                is Boolean -> obj.addProperty(k, v)
                else -> obj.addProperty(k, v.toString())
            }
        }
        return obj.toString()
    }

    private fun persist() {
        // 调用方已持有 lock。按数组类型序列化，restoreFromDisk 用同一类型反序列化
        try {
            // ARRAY_TYPE is the PendingEvent array class, so writing and reading here use the same
            // type.
            val json = gson.toJson(queue.toTypedArray(), ARRAY_TYPE)
            // writeText replaces the whole file; on any exception the failure is only logged and
            // the in-memory queue stays as it was.
            queueFile.writeText(json, Charsets.UTF_8)
        } catch (e: Exception) {
            SdkLog.w("persist events failed: ${e.javaClass.simpleName}")
        }
    }

    private fun restoreFromDisk() {
        try {
            if (!queueFile.exists()) return
            val json = queueFile.readText(Charsets.UTF_8)
            if (json.isBlank()) return
            // If Gson yields null or something that is not a PendingEvent array, the safe cast
            // fails and nothing is restored.
            val arr = gson.fromJson(json, ARRAY_TYPE) as? Array<PendingEvent> ?: return
            synchronized(lock) {
                // 恢复的事件追加到内存队列末尾，按 reportNo 去重
                val existing = queue.map { it.reportNo }.toSet()
                val restored = arr.filter { it.reportNo !in existing }
                queue.addAll(restored)
                // Trims from the front, so the oldest go first; with a limit of 100 and 120 events
                // restored, the first 20 are removed.
                while (queue.size > config.eventMaxQueueSize) queue.removeAt(0)
            }
            SdkLog.d("restored ${arr.size} pending events from disk")
        } catch (e: Exception) {
            // Any read or parse error deletes the file, so a corrupt file is not read again on the
            // next start.
            SdkLog.w("restore events failed, discarding queue: ${e.javaClass.simpleName}")
            try { queueFile.delete() } catch (_: Exception) {}
        }
    }

    /** 立即把队列写盘。 */
    fun persistNow() = synchronized(lock) { persist() }

    companion object {
        /** 单条 eventData JSON 串长度上限。 */
        const val EVENT_DATA_MAX = 2048
        const val QUEUE_FILE_NAME = "rankpaysdk_events.json"
        /**
         * A zero-length array is created only to obtain the PendingEvent array class that Gson
         * needs as a Type.
         */
        val ARRAY_TYPE: Type =
            java.lang.reflect.Array.newInstance(PendingEvent::class.java, 0).javaClass
    }
}
