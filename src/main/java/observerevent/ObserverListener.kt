package observerevent

import com.pridalio.android.gamebase.observer.ObserverData

/**
 * Hears observer data that tells the user can't go on (such as a banned member).
 */
interface ObserverListener {
    fun onUnusableObserverDetect(observerData: ObserverData)
}
