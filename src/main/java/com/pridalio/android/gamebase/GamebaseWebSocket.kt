/*
 * Process-wide singleton that owns one WebSocketClient, sends API requests through it, and turns
 * server messages into ServerPushData events posted on the EventBus. initialize() has to run
 * before request(), connect() or isConnected() can do real work. Until then, request() fails at
 * once, connect() does nothing and isConnected() returns false. A message listener set before
 * initialization is remembered and attached to each client that initialize() builds.
 * Launching-info updates are forwarded to the current client.
 */
package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.websocket.WebSocketClient
import com.pridalio.android.gamebase.websocket.retryWithDelayCallInTimeout
import com.pridalio.android.gamebase.websocket.sendRequest
import app.analytics2.handleLoggedOut
import app.util2.AppScope
import errors.ResponseErrorFactory
import launching.LaunchingInfoListener
import protocol.ApiRequest
import protocol.ApiResponse
import protocol.MessageListener
import protocol.Request
import protocol.ResponseCallback
import socket.ConnectRequest

class GamebaseWebSocket
    : LaunchingInfoListener {

    private var webSocket: WebSocketClient? = null

    private var serverUrlList: List<String>? = null
    private var messageListener: MessageListener? = null
    // Time budget in milliseconds passed to retryWithDelayCallInTimeout for each request, so 10000
    // is ten seconds.
    private var requestTimeout = 10000L

    fun initialize(context: Context, serverUrlList: List<String>): GamebaseException? {
        if (serverUrlList.isEmpty()) {
            Logger.w(TAG, "serverUrlList is empty. Failed to initialize GamebaseWebSocket.")
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseWebSocket",
                1,
                "serverUrlList is empty. Failed to initialize GamebaseWebSocket."
            )
        }

        // Calling initialize() again closes the previous client before replacing it, so the old
        // connection is not left open.
        webSocket?.close(null)

        this.serverUrlList = serverUrlList
        webSocket = WebSocketClient.Builder(context)
            .setServerUrlList(serverUrlList)
            .build()
        // Reattaches the remembered listener, so a listener set earlier keeps receiving messages
        // from the newly built client.
        messageListener?.let { webSocket?.setMessageListener(it) }

        return null
    }

    fun setMessageListener(listener: MessageListener?) {
        // A null listener is ignored rather than clearing the current one.
        if (listener == null) return

        messageListener = listener
        webSocket?.setMessageListener(listener)
    }

    fun request(request: ApiRequest, callback: ResponseCallback?) {
        Logger.d(TAG, "request()")
        // Before initialize() there is no client. The request then ends at once with an error.
        val webSocketRequest = webSocket?.getWebSocket()
        if (webSocketRequest == null) {
            Logger.e(TAG, "The request(${request.getApiId()}) ignored because 'webSocket' is null!!!")
            callback?.onResponse(NoConnection, null, GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseWebSocket", 999, "'webSocket' is null."))
            return
        }

        // 콜하는 스레드를 suspend 시키지 않기 위해 launch 로 request 처리 시작.
        AppScope.launchNamed("GamebaseWebSocket.request(\"${request.getApiId()}\")") {
            // This reads the webSocket field when the coroutine runs, not the captured
            // webSocketRequest, so a client swapped in by initialize() in the meantime is the one
            // used. The result carries a response on its right side or an error on its left.
            val result = retryWithDelayCallInTimeout(requestTimeout, sendRequest)(webSocket, request)
            // An answer with the logged-out code ends the user's session first.
            result.getOrNull()?.takeUnless { it.isSuccessful }
                ?.let { handleLoggedOut(ResponseErrorFactory.create(it, "com.pridalio.android.gamebase.GamebaseWebSocket", request.getApiId())) }

            // Exceptions thrown by the callback are caught and logged so they do not escape the
            // launched coroutine.
            try {
                // The callback gets the client request captured before the launch, together with
                // either the response or the left-side error, never both.
                if (result.isRight()) {
                    callback?.onResponse(webSocketRequest, result.getOrNull(), null)
                } else if (result.isLeft()) {
                    callback?.onResponse(webSocketRequest, null, result.leftOrNull())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.w(TAG, "Exception from 'callback' of request(${request.getApiId()}): ${e.message}")
            }
        }
    }

    fun handleServerMessage(response: ApiResponse) {
        Logger.d(TAG, "Message from server: ${response.body}")

        val eventName = response.getEventName()
        val pushId = response.getPushId()
        val pushType = response.getPushType()
        val pushData = response.getPushData()
        val board = response.getBoard()
        val category = response.getCategory()
        val referenceId = response.getReferenceId()
        val reason = response.getReason()
        val buttonLabel = response.getButtonLabel()
        val cloudData = response.getCloudData()

        val serverPushDataBuilder = ServerPushData.Builder(eventName, pushType, pushId, pushData)
            .setBoard(board)
            .setCategory(category)
            .setReferenceId(referenceId)
            .setReason(reason)
            .setButtonLabel(buttonLabel)
            .setCloudData(cloudData)

        // An appKickout event, matched ignoring case, is posted twice: first a copy renamed
        // appKickoutMessageReceived, then the original event below.
        if (eventName.equals("appKickout", ignoreCase = true)) {
            val messageReceivedData = ServerPushData.Builder.copyWithEventName(serverPushDataBuilder, "appKickoutMessageReceived")
                .setReferenceId(false)
                .build()
            EventBus.getInstance().post(messageReceivedData)
        }

        val serverPushData = serverPushDataBuilder.build()
        EventBus.getInstance().post(serverPushData)
    }

    fun connect(connectRequest: ConnectRequest?) {
        Logger.d(TAG, "connect()")
        webSocket?.connect(connectRequest)
    }

    fun disconnect() {
        Logger.i(TAG, "[WebSocket] disconnect")
        webSocket?.close(null)
    }

    fun isConnected(): Boolean {
        return if (webSocket != null) {
            // Returns false and logs an error when initialize() has not run, instead of throwing.
            webSocket!!.isConnected()
        } else {
            Logger.e(TAG, "WebSocket instance is not initialized. Please initialize first.")
            false
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // Before initialize() the update is dropped; it is not stored for a client built later.
        webSocket?.updateLaunchingInfo(launchingInfo)
    }

    companion object {
        private const val TAG = "GamebaseWebSocket"

        // Handed to a request's callback when there is no client to send it through.
        private object NoConnection : Request

        @Volatile
        private var instance: GamebaseWebSocket? = null

        @JvmStatic
        fun getInstance(): GamebaseWebSocket {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each creating an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: GamebaseWebSocket().also {
                    instance = it
                }
            }
        }
    }
}
