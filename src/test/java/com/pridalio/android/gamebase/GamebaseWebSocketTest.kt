/*
 * Exercises GamebaseWebSocket directly against a GameServer. It covers request and answer pairing,
 * failed and silent answers, URL fallback, server pushes, and what pending requests get when the
 * socket goes away. Each test initializes the shared instance with its URLs and connects before
 * sending. tearDown disconnects the socket and closes the server so the next test starts
 * unconnected. Answers are collected per request by Recorder, which waits with a timeout instead
 * of blocking forever.
 */
package com.pridalio.android.gamebase

import app.auth.request.WithdrawRequest
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.serverpush.ServerPushData
import gameserver.GameServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import protocol.ApiRequest
import protocol.ApiResponse
import protocol.ResponseCallback
import serverpushevent.ServerPushListener
import socket.ConnectRequest

@RunWith(RobolectricTestRunner::class)
class GamebaseWebSocketTest {
    private val server = GameServer()
    private val webSocket = GamebaseWebSocket.getInstance()

    private class Answer(val response: ApiResponse?, val error: GamebaseException?)

    /**
     * Queues every callback it gets, so a test can take one answer with a timeout and then check
     * that no second one follows.
     */
    private class Recorder : ResponseCallback {
        val answers = LinkedBlockingQueue<Answer>()
        override fun onResponse(request: protocol.Request, response: ApiResponse?, error: GamebaseException?) {
            answers.add(Answer(response, error))
        }

        fun next(seconds: Long = 10): Answer = answers.poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    @After
    fun tearDown() {
        webSocket.disconnect()
        server.close()
    }

    private fun connect(vararg urls: String) {
        webSocket.initialize(RuntimeEnvironment.getApplication(), urls.toList())
        val connected = LinkedBlockingQueue<Any>()
        // The connect callback gets null on success, which is mapped to "connected"; an error
        // object would be queued instead and fail the assert.
        webSocket.connect(ConnectRequest { connected.add(it ?: "connected") })
        assertEquals("connected", connected.poll(10, TimeUnit.SECONDS))
    }

    /**
     * The token is built from the user id to match the users the tests put on the server, as in
     * "token-u1" for u1.
     */
    private fun withdraw(userId: String) = WithdrawRequest(userId, "token-$userId", "1.0", "app-1")

    @Test
    fun requestsAreAnsweredOneAtATimeEachWithItsOwnAnswer() {
        server.users["u1"] = GameServer.User("u1", "token-u1")
        server.users["u2"] = GameServer.User("u2", "token-u2")
        connect(server.url)
        val first = Recorder()
        val second = Recorder()

        webSocket.request(withdraw("u1"), first)
        webSocket.request(withdraw("u2"), second)

        val firstAnswer = first.next()
        val secondAnswer = second.next()
        assertNull(firstAnswer.error)
        assertTrue(firstAnswer.response!!.isSuccessful)
        assertEquals("u1", JSONObject(firstAnswer.response.body).getString("userId"))
        assertEquals("u2", JSONObject(secondAnswer.response!!.body).getString("userId"))
        // Transaction ids are numbered from 1 in send order, and both users are gone once their
        // withdrawals succeeded.
        assertEquals(listOf("1", "2"), server.received.map { it.getJSONObject("header").getString("transactionId") })
        assertTrue(server.users.isEmpty())
    }

    @Test
    fun failedAnswerIsDeliveredAsAnAnswerAndNotRetried() {
        connect(server.url)
        val recorder = Recorder()

        webSocket.request(withdraw("nobody"), recorder)

        val answer = recorder.next()
        // A server answer that is not successful still comes as a response with no error, and it
        // is sent only once.
        assertNull(answer.error)
        assertFalse(answer.response!!.isSuccessful)
        assertEquals(-4100401, answer.response.returnCode())
        assertEquals(1, server.received.size)
    }

    @Test
    fun silentServerTimesOutIsRetriedAndCallsBackOnce() {
        server.silent = true
        connect(server.url)
        val recorder = Recorder()
        val request = ApiRequest("gateway", "withdraw", "1.0", "app-1", "token", 1).apply { putParam("userId", "u1") }

        webSocket.request(request, recorder)

        // The server never answers, so the request times out, is sent a second time, and only then
        // fails with code 101; the longer wait leaves room for both attempts.
        val answer = recorder.next(30)
        assertEquals(101, answer.error?.code)
        assertEquals("first attempt and one retry", 2, server.received.size)
        // The retry does not bring a second callback.
        assertNull(recorder.answers.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun refusedFirstUrlFallsBackToTheSecond() {
        // Started and shut down only to get an address that refuses connections.
        val refused = MockWebServer().apply { start() }
        val refusedUrl = refused.url("/ws").toString().replaceFirst("http", "ws")
        refused.shutdown()
        server.users["u1"] = GameServer.User("u1", "token-u1")

        connect(refusedUrl, server.url)
        val recorder = Recorder()
        webSocket.request(withdraw("u1"), recorder)

        assertTrue(recorder.next().response!!.isSuccessful)
    }

    @Test
    fun serverPushIsPostedAsServerPushData() {
        val pushes = CopyOnWriteArrayList<ServerPushData>()
        // One push is expected to arrive as two events, so the latch waits for both.
        val received = CountDownLatch(2)
        val listener = object : ServerPushListener {
            override fun onServerPush(serverPushData: ServerPushData) {
                pushes.add(serverPushData)
                received.countDown()
            }
        }
        EventBus.getInstance().register(listener)
        try {
            // Set before connecting, so a push received right after the connection goes to
            // handleServerMessage.
            webSocket.setMessageListener { webSocket.handleServerMessage(it) }
            connect(server.url)

            server.push(JSONObject().put("eventName", "appKickout").put("pushType", "kickout").put("referenceId", true).put("reason", "maintenance"))

            assertTrue(received.await(10, TimeUnit.SECONDS))
            // The kickout push is posted first as a message-received event with referenceId false,
            // then as itself with the server's referenceId and reason.
            assertEquals(listOf("appKickoutMessageReceived", "appKickout"), pushes.map { it.type })
            assertEquals(listOf(false, true), pushes.map { it.referenceId })
            assertEquals("maintenance", pushes[1].reason)
        } finally {
            EventBus.getInstance().unregister(listener)
        }
    }

    @Test
    fun requestsThatCannotBeSentEndWithOneError() {
        val withoutClient = Recorder()
        // A fresh instance that was never initialized answers with code 999.
        GamebaseWebSocket().request(withdraw("u1"), withoutClient)
        assertEquals(999, withoutClient.next().error?.code)

        server.silent = true
        connect(server.url)
        val waiting = Recorder()
        val queued = Recorder()
        webSocket.request(withdraw("u1"), waiting)
        webSocket.request(withdraw("u2"), queued)
        val deadline = System.currentTimeMillis() + 10000
        // Waits until the first request has reached the silent server, so one request is in flight
        // and the other is still waiting when the socket closes.
        while (server.received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)

        webSocket.disconnect()

        assertNotNull(waiting.next().error)
        assertNotNull(queued.next().error)
        assertFalse(webSocket.isConnected())
        // Each pending request is ended with exactly one error, and neither gets a late answer
        // afterwards.
        assertNull(waiting.answers.poll(1, TimeUnit.SECONDS))
        assertNull(queued.answers.poll(0, TimeUnit.SECONDS))
    }
}
