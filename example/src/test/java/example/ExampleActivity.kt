/*
 * Drives the library's public flow once inside a test activity. onCreate starts a local GameServer
 * and initializes with its URL. Each later step (guest login, display language, logout) begins
 * inside the previous step's callback, so the steps run strictly in order. finish closes the
 * server and raises the flag that ExampleRun polls while it idles the main looper.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.LanguageStaticWrapper
import gameserver.GameServer

/**
 * The example: a game's activity that starts the game-server stand-in, initializes the library,
 * logs in as a guest, sets and reads the display language and logs out, printing each result.
 */
class ExampleActivity : Activity() {
    private val server = GameServer()

    @Volatile
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val configuration = GamebaseConfiguration("example-app", "1.0.0", "1.0", listOf(server.url))
        Gamebase.initialize(this, configuration) { launchingInfo, error ->
            println("initialize: error=${error?.message}, appTypeCode=${launchingInfo?.appTypeCode}")
            // A failed start ends the run here. A failed login still goes on, and the logout then
            // answers error 2 because no token was stored.
            if (error != null) return@initialize finish(null)
            Gamebase.login(this, Gamebase.GUEST) { authToken, loginError ->
                println("login: error=${loginError?.message}, userId=${authToken?.userId}")
                LanguageStaticWrapper.setDisplayLanguageCode("ko")
                println("display language: ${LanguageStaticWrapper.getDisplayLanguageCode()}")
                Gamebase.logout(this) { logoutError ->
                    println("logout: error=${logoutError?.message}, userId=${Gamebase.getUserID()}")
                    finish(logoutError)
                }
            }
        }
    }

    private fun finish(@Suppress("UNUSED_PARAMETER") error: Any?) {
        server.close()
        finished = true
    }
}
