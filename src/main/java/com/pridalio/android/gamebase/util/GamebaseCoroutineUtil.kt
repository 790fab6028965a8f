package com.pridalio.android.gamebase.util

import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.base.log.Logger
import app.util2.AppScope
import kotlinx.coroutines.delay

private const val logTag = "GamebaseCoroutineUtil"
private const val retryDelayMillis = 1000L

fun runOnUiThread(retryIfUnavailable: Boolean = true, block: () -> Unit) {
    val uiLooper = Looper.getMainLooper()
    // The main looper's thread counts as available only while it is RUNNABLE.
    if (uiLooper.isUiThreadAvailable()) {
        Handler(uiLooper).post(block)
    } else {
        Logger.d(logTag, "UI Thread is not available. : ${uiLooper.thread.state}")
        if (retryIfUnavailable) {
            Logger.d(logTag, "Wait ${retryDelayMillis}ms and try again.")
            // Retries once after 1s. The retry passes false, so if the thread is still
            // unavailable, block is posted to the main looper all the same.
            AppScope.launchDefault {
                delay(retryDelayMillis)
                runOnUiThread(false, block)
            }
        } else {
            Logger.d(logTag, "Post 'block()' to the main looper. : ${Thread.currentThread()}")
            Handler(uiLooper).post(block)
        }
    }
}

private fun Looper.isUiThreadAvailable(): Boolean {
    return thread.state == Thread.State.RUNNABLE
}
