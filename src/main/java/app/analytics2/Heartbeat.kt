package app.analytics2

import app.util2.AppScope
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.auth.request.GatewayRequest
import com.pridalio.android.gamebase.observer.ObserverData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Tells the game server, at a fixed interval while a user is logged in, that the user's client
 * is playing. An answer that the user is no longer a member or is banned sets the "heartbeat"
 * observer data (code 6 or 7), tells the report, then logs the user out ([onHeartbeatResponse]).
 */
internal class Heartbeat(private val webSocket: GamebaseWebSocket) {
    /** The "heartbeat" observer data, which the start registers with [ObserverManager]. */
    val observerData = ObserverData("heartbeat", 0)

    private var job: Job? = null

    /** Sends a heartbeat every [INTERVAL_MS] until [stop]. */
    fun start() {
        stop()
        job = AppScope.launchNamed("Heartbeat") {
            while (true) {
                delay(INTERVAL_MS)
                send()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Sends one heartbeat for the logged-in user. */
    fun send() {
        val core = GamebaseCoreProvider.getInstance()
        val authToken = core.authToken ?: return
        val configuration = core.configuration ?: return
        val request = GatewayRequest("heartbeat", authToken.accessToken, configuration.serverApiVersion, configuration.appId).apply {
            putParam("userId", authToken.userId)
        }
        webSocket.request(request) { _, response, _ ->
            observerData.code = when (response?.takeUnless { it.isSuccessful }?.returnCode()) {
                NOT_A_MEMBER -> 6
                BANNED_MEMBER -> 7
                else -> return@request
            }
            core.internalReport?.onUnusableObserverDetect(observerData)
            onHeartbeatResponse(response)
        }
    }

    companion object {
        const val INTERVAL_MS = 120_000L

        // The game server's result codes for a user it no longer holds and for a banned user.
        private const val NOT_A_MEMBER = -4100401
        private const val BANNED_MEMBER = -4100403
    }
}
