package imagenotice

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.view.ImageNoticeView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Shows the notices of one response (popups or a rolling view) and stops them. The companion is
 * the one registry of the notices on screen: each show takes a new id from [counter], under which
 * its callbacks, configuration and current view stay until it closes.
 */
interface ImageNoticeManager {
    fun showImageNotice(
        activity: Activity,
        imageNoticeConfiguration: ImageNoticeConfiguration?,
        imageNoticeInfo: ImageNoticeInfo,
        closeCallback: GamebaseCallback,
        eventCallback: GamebaseDataCallback<String>
    )

    /** Closes the notice shown last; its close callback hears [e]. */
    fun stop(e: GamebaseException?)

    companion object {
        private class Session(val closeCallback: GamebaseCallback, val eventCallback: GamebaseDataCallback<String>) {
            @Volatile var configuration = ImageNoticeConfiguration.newBuilder().build()
            @Volatile var view: ImageNoticeView? = null
        }

        private val sessions = ConcurrentHashMap<Long, Session>()

        /** The id of the notice shown last. */
        val counter = AtomicLong()

        fun register(id: Long, closeCallback: GamebaseCallback, eventCallback: GamebaseDataCallback<String>) {
            sessions[id] = Session(closeCallback, eventCallback)
        }

        /** Keeps the notice's configuration (the default one for null) and gives it. */
        fun configurationFor(id: Long, configuration: ImageNoticeConfiguration?): ImageNoticeConfiguration {
            val session = sessions[id]
            configuration?.let { session?.configuration = it }
            return session?.configuration ?: configuration ?: ImageNoticeConfiguration.newBuilder().build()
        }

        fun getConfiguration(id: Long): ImageNoticeConfiguration = configurationFor(id, null)

        fun registerView(id: Long, view: ImageNoticeView) {
            sessions[id]?.view = view
        }

        fun findView(id: Long): ImageNoticeView? = sessions[id]?.view

        /** Whether the notice is still open. */
        fun isOpen(id: Long): Boolean = sessions.containsKey(id)

        fun eventCallback(id: Long): GamebaseDataCallback<String>? = sessions[id]?.eventCallback

        /** Ends the notice: its close callback hears [error]; a notice already closed is left alone. */
        fun closeSession(id: Long, error: GamebaseException?) {
            sessions.remove(id)?.closeCallback?.onCallback(error)
        }
    }
}
