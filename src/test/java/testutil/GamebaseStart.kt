package testutil

import android.app.Activity
import app.util2.AppScope
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import gameserver.GameServer
import org.junit.Assert.assertNull
import org.robolectric.Robolectric

/** The configuration of a game that talks to [server]. */
fun configurationFor(server: GameServer, authProviders: Map<String, AuthProvider> = emptyMap()) =
    GamebaseConfiguration("app-1", "1.2.3", "1.0", listOf(server.url), "beta", "GG", authProviders)

/** What a callback delivered. */
class Delivered<T> {
    @Volatile var done = false
    @Volatile var data: T? = null
    @Volatile var error: GamebaseException? = null

    fun set(data: T?, error: GamebaseException?) {
        this.data = data
        this.error = error
        done = true
    }

    /** Waits (running the main looper) until the callback came. */
    fun await(): Delivered<T> = apply { idleMainUntil(15000) { done } }
}

/** Starts the library against [server] from a new activity, as a game does, and waits for it. */
fun startGamebase(server: GameServer, configuration: GamebaseConfiguration = configurationFor(server)): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val started = Delivered<LaunchingInfo>()
    Gamebase.initialize(activity, configuration) { info, error -> started.set(info, error) }
    assertNull(started.await().error)
    return activity
}

/** Forgets the start and the login, so that the next test starts the library again. */
fun resetGamebase() {
    AppScope.reset()
    GamebaseCoreProvider.getInstance().apply {
        initialized = false
        isZoneTypeFromSystem = false
        authToken = null
    }
}

/** Logs in as a guest, as a game does, and gives the token. */
fun loginAsGuest(activity: Activity): AuthToken {
    val result = Delivered<AuthToken>()
    Gamebase.login(activity, Gamebase.GUEST) { token, error -> result.set(token, error) }
    assertNull(result.await().error)
    return result.data!!
}

/** Undoes [startGamebase]: the event handlers, the start and the login, the connection and the server. */
fun stopGamebase(server: GameServer) {
    Gamebase.removeAllEventHandler()
    resetGamebase()
    GamebaseWebSocket.getInstance().disconnect()
    server.close()
}
