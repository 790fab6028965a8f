/*
 * Loads a localized strings payload through the abstract load, either on the caller's thread or on
 * a new worker thread bounded by TIMEOUT_MS. Subclasses supply only load. The other methods either
 * wrap its nullable String in a LocalizedStringsResult or return it as it is. The silence flag is
 * inverted before it reaches load's isDefault parameter.
 */
package com.pridalio.android.gamebase.language

import android.content.Context
import app.localization.StringLoader
import app.localization.TIMEOUT_MS
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class LocalizedStringsLoader() : StringLoader {
    abstract override fun load(context: Context, target: String, isDefault: Boolean): String?

    fun loadWithResultBlocking(context: Context, target: String, silence: Boolean = true): LocalizedStringsResult {
        // Runs on the calling thread. A null load result is the only failure signal here. Only a
        // call that is not silent warns when the source is missing.
        val raw = load(context, target, !silence)
        return if (raw == null) {
            LocalizedStringsResult.failureWithRaw(raw)
        } else {
            LocalizedStringsResult.successWithRaw(raw)
        }
    }

    fun loadWithResultFuture(context: Context, target: String, silence: Boolean = true): LocalizedStringsResult {
        // Each call creates its own single-thread executor. The shutdown in finally lets that
        // thread end once its task finishes, even after a timeout.
        val executor = Executors.newSingleThreadExecutor()
        val load = executor.submit(Callable { loadWithResultBlocking(context, target, silence) })

        return try {
            // Waits at most TIMEOUT_MS. A null load still comes back as a FAIL result with no
            // exception; only interrupts, timeouts and thrown errors get the exception attached.
            load[TIMEOUT_MS, TimeUnit.MILLISECONDS]
        } catch (e: InterruptedException) {
            // Every catch cancels with interruption so an unfinished load is asked to stop, then
            // reports FAIL with the cause and no raw text.
            load.cancel(true)
            LocalizedStringsResult.failureWithRaw(null, e)
        } catch (e: ExecutionException) {
            load.cancel(true)
            LocalizedStringsResult.failureWithRaw(null, e)
        } catch (e: TimeoutException) {
            load.cancel(true)
            LocalizedStringsResult.failureWithRaw(null, e)
        } catch (e: Exception) {
            load.cancel(true)
            LocalizedStringsResult.failureWithRaw(null, e)
        } finally {
            executor.shutdown()
        }
    }

    fun loadWithStringFuture(context: Context, target: String, silence: Boolean = true): String? {
        val executor = Executors.newSingleThreadExecutor()
        // Calls load directly and skips the result wrapper. A timeout, a thrown error and a null
        // load therefore all return null and cannot be told apart.
        val load = executor.submit(Callable { load(context, target, !silence)})

        try {
            return load[TIMEOUT_MS, TimeUnit.MILLISECONDS]
        }  catch (e: Exception) {
            // ignored
            load.cancel(true)
            return null
        } finally {
            executor.shutdown()
        }
    }
}
