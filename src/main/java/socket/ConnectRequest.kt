package socket

import com.pridalio.android.gamebase.GamebaseCallback

/**
 * Asks the web socket client to connect; [callback] hears null once connected to one of the
 * server URLs, or the error when none could be reached.
 */
class ConnectRequest(val callback: GamebaseCallback?)
