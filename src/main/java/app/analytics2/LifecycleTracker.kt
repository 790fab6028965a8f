package app.analytics2

import android.app.Application
import com.pridalio.android.gamebase.base.ForegroundTracker
import com.pridalio.android.gamebase.base.log.Logger
import validation.ArgumentChecks
import java.util.Collections
import java.util.HashSet

/**
 * Gamebase 에서 사용하는 Application 이 활성 상태인지 여부를 확인하기 위한 LifecycleTracker 입니다.
 */
internal object LifecycleTracker : ForegroundTracker.Listener {
    /**
     * This is a synchronized set, so each listener instance is held at most once and adding it
     * again returns false.
     */
    private val listenerSet: MutableSet<ForegroundTracker.Listener?> = Collections.synchronizedSet(HashSet())

    /**
     * Application 의 상태 추적을 시작합니다.
     *
     * @param application 상태를 추적할 Application 입니다.
     */
    fun startTracking(application: Application) {
        Logger.d(LOG_TAG, "startTracking()")
        ForegroundTracker.startTracking(application)
        ForegroundTracker.addListener(this)
    }

    override fun onEnterForeground() {
        Logger.d(LOG_TAG, "onEnterForeground()")
        // The listeners are copied under the set's lock and called outside it. A listener can then
        // add or remove listeners during dispatch without a ConcurrentModificationException or a
        // held lock.
        val listeners = synchronized(listenerSet) { HashSet(listenerSet) }
        for (listener in listeners) {
            listener?.onEnterForeground()
        }
    }

    override fun onEnterBackground() {
        Logger.d(LOG_TAG, "onEnterBackground()")
        val listeners = synchronized(listenerSet) { HashSet(listenerSet) }
        for (listener in listeners) {
            listener?.onEnterBackground()
        }
    }

    /**
     * 이 객체에 등록된 [ForegroundTracker.Listener] 객체를 제거합니다.
     *
     * @param listener 제거될 객체
     * @return 객체가 제거되면 `true` 를 반환합니다
     */
    fun removeListener(listener: ForegroundTracker.Listener?): Boolean {
        ArgumentChecks.checkNotNull(listener, "listener")
        // Locking on the set itself matches the lock used by the snapshot copies in
        // onEnterForeground() and onEnterBackground().
        synchronized(listenerSet) {
            return listenerSet.remove(listener)
        }
    }

    /**
     * 이 객체에 [ForegroundTracker.Listener] 를 추가합니다.
     *
     * @param listener 추가될 객체
     * @return 객체가 추가되면 `true` 를 반환합니다
     */
    fun addListener(listener: ForegroundTracker.Listener?): Boolean {
        ArgumentChecks.checkNotNull(listener, "listener")
        synchronized(listenerSet) {
            return listenerSet.add(listener)
        }
    }

    private const val LOG_TAG = "GamebaseLifecycleTracker"
}
