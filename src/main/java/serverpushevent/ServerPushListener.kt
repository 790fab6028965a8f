package serverpushevent

import com.pridalio.android.gamebase.serverpush.ServerPushData

/**
 * Hears the game server's pushes, as the EventBus posts them.
 */
interface ServerPushListener {
    fun onServerPush(serverPushData: ServerPushData)
}
