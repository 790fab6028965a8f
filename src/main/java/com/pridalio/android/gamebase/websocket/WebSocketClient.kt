/*
 * Keeps one request in flight over a web socket and ends each request through one of several
 * paths. The queue, current, currentTimeout, socket and the three flags change only under this
 * object's lock; callbacks run outside it. send queues a request and then either reconnects or
 * calls sendNext. sendNext gives the queue's head a fresh id and a timeout, then sends it. An
 * answer, a timeout, a cancel or a disconnect each claim the request through takeCurrent, so only
 * one of them finishes it. Each of these paths calls sendNext again to move the queue on.
 */
package com.pridalio.android.gamebase.websocket

import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import domaininfo.DomainInfoData
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import protocol.ApiResponse
import protocol.MessageListener
import protocol.Request
import protocol.ResponseCallback
import protocol.WebSocketRequest
import socket.ConnectRequest

/**
 * The connection to the game server, over OkHttp's web socket. It connects to the first server
 * URL that answers (again when a request finds the connection dropped; the report hears of a
 * fallback URL and of no URL connecting), sends one request at a time with a transaction id,
 * matches each answer to its request, times a request out itself, and hands messages that
 * answer no request to the message listener. Every request's callback is called exactly once.
 */
class WebSocketClient private constructor(private val serverUrlList: List<String>) : Request {

    /**
     * The context is not used. The URL list defaults to empty, in which case any connect fails at
     * once with the no-URL error.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var serverUrlList: List<String> = emptyList()

        fun setServerUrlList(serverUrlList: List<String>): Builder = apply { this.serverUrlList = serverUrlList }

        fun build(): WebSocketClient = WebSocketClient(serverUrlList)
    }

    /**
     * Keeps a request with its callback, so whichever path ends the request reaches the right
     * callback.
     */
    private class Pending(val request: WebSocketRequest, val callback: ResponseCallback)

    /**
     * Ids count up over the client's life; the first request sent gets "1".
     */
    private val transactionIds = AtomicLong()
    private val queue = ArrayDeque<Pending>()
    /**
     * At most one request is in flight; sendNext sends nothing while this is set.
     */
    private var current: Pending? = null
    private var currentTimeout: ScheduledFuture<*>? = null
    private var socket: WebSocket? = null
    /**
     * True from onOpen until failAll clears it.
     */
    private var connected = false
    /**
     * True while an attempt runs, so a concurrent send only queues instead of starting a second
     * connection.
     */
    private var connecting = false
    /**
     * Set by close and never cleared, so every later send ends at once with an error.
     */
    private var closed = false
    /**
     * Written by the caller and read in onServerMessage without the lock.
     */
    @Volatile
    private var messageListener: MessageListener? = null

    /** The request waiting for its answer, if any. */
    val currentRequest: WebSocketRequest?
        @Synchronized get() = current?.request

    fun getWebSocket(): Request = this

    @Synchronized
    fun isConnected(): Boolean = connected

    fun setMessageListener(listener: MessageListener) {
        messageListener = listener
    }

    /** The launching information carries no setting for the connection. */
    fun updateLaunchingInfo(@Suppress("UNUSED_PARAMETER") launchingInfo: LaunchingInfo) {
    }

    /**
     * connecting is set before the attempt, so sends made meanwhile only queue.
     */
    fun connect(connectRequest: ConnectRequest?) {
        synchronized(this) { connecting = true }
        connectTo(0, connectRequest)
    }

    /**
     * Tries the URLs one at a time from index. A failure before open moves on to index + 1. With
     * three URLs where the first two fail, the third connects and is reported as a fallback.
     */
    private fun connectTo(index: Int, connectRequest: ConnectRequest?) {
        // Also taken at once when the list is empty.
        if (index >= serverUrlList.size) {
            val error = GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "No server URL could be connected.")
            synchronized(this) { connecting = false }
            GamebaseCoreProvider.getInstance().internalReport?.onAllDomainConnectFail(error, serverUrlList.size)
            // Queued requests end with the same error before the connect callback hears it.
            failAll(error)
            connectRequest?.callback?.onCallback(error)
            return
        }
        val url = serverUrlList[index]
        Logger.d(TAG, "connect($url)")
        // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed URL, which
        // skips to the next URL.
        val httpRequest = try {
            okhttp3.Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            Logger.w(TAG, "Invalid server URL($url): ${e.message}")
            connectTo(index + 1, connectRequest)
            return
        }
        okHttpClient.newWebSocket(httpRequest, object : WebSocketListener() {
            // Separate for each attempt. It tells onFailure whether a failure means trying the
            // next URL or a disconnect.
            private var opened = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                synchronized(this@WebSocketClient) {
                    socket = webSocket
                    connected = true
                    connecting = false
                }
                if (index > 0) GamebaseCoreProvider.getInstance().internalReport?.onFallbackDomainConnectSuccess(DomainInfoData(url))
                connectRequest?.callback?.onCallback(null)
                // Requests queued while connecting go out now.
                sendNext()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onServerMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with the normal closure code.
                webSocket.close(NORMAL_CLOSURE, null)
                onDisconnected(webSocket, "closed by the server ($code $reason)")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!opened) {
                    Logger.w(TAG, "Failed to connect to $url: ${t.message}")
                    connectTo(index + 1, connectRequest)
                } else {
                    onDisconnected(webSocket, "connection failed (${t.message})")
                }
            }
        })
    }

    /**
     * Queues the request; it is sent when the ones before it have ended. Without a connection it
     * connects again (the URLs in order) and sends once connected; when no URL connects, or after
     * [close], it ends with an error.
     */
    fun send(request: WebSocketRequest, callback: ResponseCallback) {
        val pending = Pending(request, callback)
        val reconnect = synchronized(this) {
            if (closed) null else {
                queue.add(pending)
                (!connected && !connecting).also { if (it) connecting = true }
            }
        }
        when (reconnect) {
            null -> finish(pending, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "The web socket is not connected."))
            true -> connect(null)
            false -> sendNext()
        }
    }

    /** Drops the request waiting for its answer (its callback hears an error), then calls [callback]. */
    fun cancelRequest(callback: GamebaseCallback) {
        val cancelled = synchronized(this) { takeCurrent() }
        cancelled?.let {
            finish(it, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 101, "The request(${it.request.getApiId()}) was cancelled."))
        }
        callback.onCallback(null)
        sendNext()
    }

    /** Closes the connection; every request still waiting ends with [error] (or a closed error). */
    fun close(error: GamebaseException?) {
        val socketToClose = synchronized(this) { closed = true; socket.also { socket = null } }
        socketToClose?.close(NORMAL_CLOSURE, null)
        failAll(error ?: GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "The web socket was closed."))
    }

    private fun onDisconnected(webSocket: WebSocket, reason: String) {
        // Identity check, so events from an old socket replaced by a reconnect do not fail the new
        // connection's requests.
        val wasCurrent = synchronized(this) {
            (socket === webSocket).also { if (it) socket = null }
        }
        if (wasCurrent) {
            Logger.w(TAG, "Disconnected: $reason")
            failAll(GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "The web socket was $reason."))
        }
    }

    private fun failAll(error: GamebaseException) {
        val ended = synchronized(this) {
            // Clearing this makes the next send reconnect.
            connected = false
            (listOfNotNull(takeCurrent()) + queue).also { queue.clear() }
        }
        // Callbacks run after the lock is released.
        ended.forEach { finish(it, null, error) }
    }

    private fun sendNext() {
        val next = synchronized(this) {
            // Only sends when connected, nothing is in flight and the queue is not empty.
            if (!connected || current != null || queue.isEmpty()) return
            queue.poll()!!.also { pending ->
                current = pending
                // The id is set on the request object itself, and answers and timeouts are matched
                // against it.
                pending.request.id = transactionIds.incrementAndGet().toString()
                val id = pending.request.id
                // The task captures this id, so a timer left over from an earlier request finds a
                // different id and does nothing.
                currentTimeout = timer.schedule({ onTimeout(id) }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }
        }
        // No socket, or OkHttp's send returning false when it cannot queue the message, counts as
        // a send failure.
        val sent = synchronized(this) { socket }?.send(next.request.toMessage()) ?: false
        if (!sent) {
            // Another path (a timeout, cancel or failAll) may already have ended this request;
            // then it is not finished twice.
            val failed = synchronized(this) { if (current === next) takeCurrent() else null }
            failed?.let { finish(it, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "Failed to send the request(${it.request.getApiId()}).")) }
            // Moves on to the next queued request; this stops once the queue is empty or the
            // connection is gone.
            sendNext()
        }
    }

    private fun onTimeout(id: String?) {
        // An id mismatch means the request has already ended.
        val timedOut = synchronized(this) { if (current?.request?.id == id) takeCurrent() else null } ?: return
        Logger.w(TAG, "Timeout : No response to ${timedOut.request.getApiId()}($id) until ${REQUEST_TIMEOUT_MS}ms.")
        finish(timedOut, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 101, "No response until ${REQUEST_TIMEOUT_MS}ms."))
        sendNext()
    }

    private fun onServerMessage(text: String) {
        val response = try {
            // Any exception while parsing drops the text after a log line.
            ApiResponse(text)
        } catch (e: Exception) {
            Logger.w(TAG, "A message that is not JSON is ignored: $text")
            return
        }
        val transactionId = response.transactionId
        // A message without a transaction id answers no request and goes to the listener.
        if (transactionId == null) {
            messageListener?.onMessage(response)
            return
        }
        // Only an answer to the request in flight is used, so an answer arriving after a timeout
        // is dropped.
        val answered = synchronized(this) { if (current?.request?.id == transactionId) takeCurrent() else null }
        if (answered == null) {
            Logger.w(TAG, "A response to a request that has ended is ignored: $transactionId")
            return
        }
        finish(answered, response, null)
        sendNext()
    }

    // Must be called holding the lock.
    private fun takeCurrent(): Pending? = current?.also {
        current = null
        // cancel(false) does not interrupt a timeout already running; that run then finds the id
        // gone and returns.
        currentTimeout?.cancel(false)
        currentTimeout = null
    }

    /**
     * Exceptions from the callback are caught, so failAll's loop and the sendNext after it still
     * run.
     */
    private fun finish(pending: Pending, response: ApiResponse?, error: GamebaseException?) {
        try {
            pending.callback.onResponse(this, response, error)
        } catch (e: Exception) {
            Logger.w(TAG, "Exception from the callback of ${pending.request.getApiId()}: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "WebSocketClient"
        private const val DOMAIN = "com.pridalio.android.gamebase.websocket.WebSocketClient"
        private const val NORMAL_CLOSURE = 1000
        /**
         * Each request gets 10000 ms for its answer.
         */
        private const val REQUEST_TIMEOUT_MS = 10000L

        // One HTTP client and one timer thread for every client, however often the start makes one.
        private val okHttpClient = OkHttpClient()
        /**
         * A daemon thread, so the timer alone does not keep the process alive.
         */
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, TAG).apply { isDaemon = true } }
    }
}
