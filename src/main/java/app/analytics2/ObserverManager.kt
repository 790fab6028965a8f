/*
 * Holds the registered observers and relays messages from observer data sources to them. register
 * attaches messageListener to observerBuilder, so messages arrive only after register has been
 * called. Each message is first turned into an event handler message and then passed to every
 * observer by notifyObservers. The set is copy-on-write, so observers added or removed during a
 * notification do not change the pass already running.
 */
package app.analytics2

import app.util2.TextUtils
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverMessage
import com.pridalio.android.gamebase.observer.ObserverBuilder
import com.pridalio.android.gamebase.observer.ObserverListenerHolder
import observers.ObserverRegistry
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 싱글톤 방식으로 Gamebase Observer 기능을 관리할 수 있는 클래스입니다.
 */
internal object ObserverManager : ObserverRegistry {
    /** GamebaseObserver */
    private val observers = CopyOnWriteArraySet<Observer?>()

    /**
     * Created once with the object, so every register call attaches this same listener instance.
     */
    private val messageListener = ObserverListenerHolder.Listener { message: ObserverMessage? ->
        this.dispatchToEventHandler(
            message
        )
    }

    //[ObserverRegistry]begin
    /**
     * [Observer] 를 Gamebase SDK에 등록합니다.<br></br>
     * Gamebase SDK의 구성 요소로부터 이벤트를 수신하면 등록된 Observer 를 통해 통지합니다.
     *
     * @param observer 등록할 Observer
     */
    override fun addObserver(observer: Observer?) {
        if (observer == null) {
            Logger.w(TAG, "The observer can not be null.")
            return
        }

        // A duplicate is detected by equals, because the set rejects an element equal to one it
        // already holds. The first registration stays, and only a warning is logged.
        if (observers.add(observer).not()) {
            Logger.w(
                TAG,
                "Adding Observer failed. Gamebase already have a same observer."
            )
        }
    }

    /**
     * [Observer] 를 Gamebase SDK에서 제거합니다.
     *
     * @param observer 제거할 Observer
     */
    override fun removeObserver(observer: Observer?) {
        if (observer == null) {
            Logger.w(TAG, "The observer can not be null.")
            return
        }

        if (observers.remove(observer).not()) {
            Logger.w(
                TAG, "Removing Observer failed. Gamebase does not have the observer("
                        + observer + ")."
            )
        }
    }

    /**
     * 등록된 [Observer] 들에게 통지합니다.
     *
     * @param message 등록된 [Observer] 에게 통지할 메시지
     */
    override fun notifyObservers(message: ObserverMessage?) {
        val iterator =
            observers.iterator()
        while (iterator.hasNext()) {
            val observer: Observer? = iterator.next()
            // Each observer runs in its own try, so an exception from one is logged and the
            // remaining observers are still notified.
            try {
                observer!!.onUpdate(message)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.w(
                    TAG,
                    "The GamebaseObserver is null. Please check the observer callee."
                )
            }
        }
    }

    /**
     * 등록된 [Observer] 들을 제거합니다.
     */
    override fun clear() {
        observers.clear()
    }

    /**
     * [ObserverData] 에 메시지 리스너를 연결합니다.
     *
     * @param data [Observer] 그룹 데이터 클래스
     */
    override fun register(data: ObserverData?) {
        // requireNotNull throws IllegalArgumentException for null before the builder is touched.
        requireNotNull(data)
        observerBuilder.setData(data)
            .addListener(messageListener)
    }
    //[ObserverRegistry]end

    private fun dispatchToEventHandler(message: ObserverMessage?) {
        val json = JSONObject()
        // A null message or null data skips the event handler step, but observers are still
        // notified below.
        if (message?.data != null) {
            val data = message.data
            try {
                val eventName = "observer" + TextUtils.capitalizeFirst(message.type)
                // Missing keys get defaults: data with no code, message or data entries yields
                // {"code":-1,"message":"","extras":""}. The data entry is published under the name
                // extras.
                if (data.containsKey("code")) {
                    json.put("code", data["code"])
                } else {
                    json.put("code", -1)
                }

                if (data.containsKey("message")) {
                    json.put("message", data["message"])
                } else {
                    json.put("message", "")
                }

                if (data.containsKey("data")) {
                    json.put("extras", data["data"])
                } else {
                    json.put("extras", "")
                }

                GamebaseEventHandlerManager.notifyAllHandlers(GamebaseEventMessage(eventName, json.toString()))
            } catch (ignored: Exception) {
            }
        }
        notifyObservers(message)
    }

    private const val TAG = "GamebaseObserverManager"

    /**
     * Being a public var, this builder can be swapped. register uses whichever builder is assigned
     * when it runs.
     */
    @JvmField
    var observerBuilder: ObserverBuilder = ObserverBuilder()
}
