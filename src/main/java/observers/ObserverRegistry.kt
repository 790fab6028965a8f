package observers

import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverMessage

/** Keeps the game's observers and tells them the messages of the observer data registered. */
interface ObserverRegistry {
    fun addObserver(observer: Observer?)
    fun removeObserver(observer: Observer?)
    fun notifyObservers(message: ObserverMessage?)
    fun clear()
    fun register(data: ObserverData?)
}
