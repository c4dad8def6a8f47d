/*
 * Runs SDK background work on a shared bounded pool and delayed work on one scheduler thread. Any
 * Throwable a task throws is logged instead of escaping. Both executors use daemon threads.
 * shutdown() stops both; afterward submit silently drops tasks and runDelayed throws.
 */
package com.ralsanex.paysdk.internal.util

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 全局 IO worker。
 *
 * 实现要点：
 *  - 核心 2 线程、最多 4 线程，队列上限 64，空闲 30 秒回收（含核心线程）。
 *  - 拒绝策略：CallerRunsPolicy。打爆时让提交线程自己跑，不丢任务。
 *  - 独立 [scheduler] 用于延迟回调。
 *  - 捕获 Throwable，避免单个任务崩溃吞掉整个 worker 线程。
 */
internal object Io {

    /**
     * Numbers each new IO thread; idle threads are recycled, so the numbers keep growing.
     */
    private val counter = AtomicInteger(0)

    private val factory = ThreadFactory { r ->
        Thread(r, "RankPaySdk-IO-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    /**
     * With a bounded queue, threads beyond the 2 core ones start only once 64 tasks are waiting.
     * With 4 running and the queue full, submit runs the task on the calling thread.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        /* corePoolSize */ 2,
        /* maximumPoolSize */ 4,
        /* keepAliveTime */ 30L, TimeUnit.SECONDS,
        /* workQueue */ LinkedBlockingQueue(64),
        /* threadFactory */ factory,
        /* rejection */ ThreadPoolExecutor.CallerRunsPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    /**
     * A single thread runs delayed actions one after another, so a slow action postpones the next.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ThreadFactory { r ->
            Thread(r, "RankPaySdk-Scheduler").apply { isDaemon = true }
        })

    /** 提交一个后台任务。任务内抛异常只打日志不向上抛。 */
    fun submit(action: () -> Unit) {
        executor.execute {
            try {
                action()
            } catch (err: Throwable) {
                SdkLog.e("worker crashed: ${err.javaClass.simpleName}: ${err.message}", err)
            }
        }
    }

    /** 延迟调度任务。 */
    fun runDelayed(delayMs: Long, action: () -> Unit): ScheduledFuture<*> {
        return scheduler.schedule(
            {
                try {
                    action()
                } catch (err: Throwable) {
                    SdkLog.e("scheduler crashed: ${err.javaClass.simpleName}: ${err.message}", err)
                }
            },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    /** 工具: 让当前线程睡一会。返回 false 表示被中断。 */
    fun sleep(ms: Long): Boolean = try {
        Thread.sleep(ms)
        true
    } catch (_: InterruptedException) {
        // Restores the interrupt flag cleared by the exception so callers further up still see it.
        Thread.currentThread().interrupt()
        false
    }

    fun shutdown() {
        executor.shutdownNow()
        scheduler.shutdownNow()
    }
}
