package com.pridalio.android.gamebase.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks whether the app is in the foreground: it enters the foreground when its first activity
 * starts and the background when its last started activity stops.
 */
object ForegroundTracker : Application.ActivityLifecycleCallbacks {
    /** Hears the app enter the foreground and the background. */
    interface Listener {
        fun onEnterForeground()
        fun onEnterBackground()
    }

    private var application: Application? = null
    private val startedActivities = HashSet<Activity>()
    private val listeners = CopyOnWriteArraySet<Listener>()

    /** Starts tracking the activities of [application]; a second call for it does nothing. */
    @JvmStatic
    @Synchronized
    fun startTracking(application: Application) {
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(this)
        this.application = application
        startedActivities.clear()
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Adds a listener of foreground and background. */
    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities.add(activity) && startedActivities.size == 1) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
