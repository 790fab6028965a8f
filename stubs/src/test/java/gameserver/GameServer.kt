package gameserver

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stand-in for the game server, which is not rebuilt here: a web socket endpoint on this machine
 * (OkHttp's MockWebServer) that reads the client's request envelope ({"header": {productId,
 * apiId, apiVersion, appId, accessToken, transactionId}, "parameter": {...}, "payload": {...}})
 * and answers each apiId from the request and the state it keeps, with {"header":
 * {transactionId, apiId, isSuccessful, resultCode, resultMessage}, ...data}. A push it sends by
 * itself carries no transaction id.
 */
class GameServer : Closeable {
    /** A failed answer: the result code and message the client turns into its error. */
    class Failure(val code: Int, message: String) : Exception(message)

    class User(val userId: String, val accessToken: String)

    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val handlers = mutableMapOf<String, (JSONObject) -> JSONObject>()

    /** Every request received, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()

    /** While true, requests are received but never answered. */
    @Volatile
    var silent = false

    val users = mutableMapOf<String, User>()

    val url: String

    init {
        handlers["withdraw"] = ::withdraw
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
        }
        server.start()
        url = server.url("/ws").toString().replaceFirst("http", "ws")
    }

    /**
     * Sends a server push, {"header": {...}, "serverPush": serverPush}, to every open connection,
     * waiting briefly for the server's side of a new connection to open.
     */
    fun push(serverPush: JSONObject) {
        val deadline = System.currentTimeMillis() + 5000
        while (sockets.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val message = JSONObject().put("header", JSONObject().put("isSuccessful", true)).put("serverPush", serverPush)
        sockets.forEach { it.send(message.toString()) }
    }

    override fun close() {
        sockets.forEach { it.close(1000, null) }
        server.shutdown()
    }

    private inner class Connection : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JSONObject(text)
            received.add(request)
            if (!silent) webSocket.send(answer(request).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    private fun answer(request: JSONObject): JSONObject {
        val header = request.getJSONObject("header")
        val apiId = header.getString("apiId")
        val answerHeader = JSONObject().put("transactionId", header.opt("transactionId")).put("apiId", apiId)
        val handler = handlers[apiId]
        return try {
            if (handler == null) throw Failure(-1, "Unknown apiId '$apiId'.")
            handler(request).put("header", answerHeader.put("isSuccessful", true).put("resultCode", 0))
        } catch (e: Failure) {
            JSONObject().put("header", answerHeader.put("isSuccessful", false).put("resultCode", e.code).put("resultMessage", e.message))
        }
    }

    /** The user that the request's userId parameter names, if the request's token is theirs. */
    private fun caller(request: JSONObject): User {
        val userId = request.getJSONObject("parameter").optString("userId")
        val user = users[userId] ?: throw Failure(-4100401, "No user '$userId'.")
        if (user.accessToken != request.getJSONObject("header").optString("accessToken")) {
            throw Failure(3011, "The access token is not the user's.")
        }
        return user
    }

    private fun withdraw(request: JSONObject): JSONObject {
        val user = caller(request)
        users.remove(user.userId)
        return JSONObject().put("userId", user.userId)
    }
}
