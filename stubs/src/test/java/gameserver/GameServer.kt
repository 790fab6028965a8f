package gameserver

import com.pridalio.android.gamebase.base.crypto.hexToBytes
import com.pridalio.android.gamebase.util.funcAppIdToSecretKey
import java.io.Closeable
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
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
    /** A failed answer: the result code and message the client turns into its error, and its data. */
    class Failure(val code: Int, message: String, val data: JSONObject = JSONObject()) : Exception(message)

    class User(val userId: String, var accessToken: String?) {
        /** The user data ("presence" setUserMeta) last sent, and the payments completed. */
        var userMeta: JSONObject? = null
        val payments = CopyOnWriteArrayList<String>()

        /** Each terms agreement ("updateTerms") received: the payload with its "termsSeq". */
        val termsAgreements = CopyOnWriteArrayList<JSONObject>()
        /** The ban a login answers ("banInfo"), and the end of a temporary withdrawal's grace period. */
        var ban: JSONObject? = null
        var gracePeriodDate: Long? = null
    }

    /** A product the game sells through a store, mapped to the store's item. */
    class Product(val gamebaseProductId: String, val marketItemId: String, val name: String, val isActive: Boolean = true, val storeCode: String = "GG") {
        fun toJson(): JSONObject = JSONObject().put("gamebaseProductId", gamebaseProductId).put("marketItemId", marketItemId)
            .put("gamebaseProductName", name).put("isActive", isActive)
    }

    /**
     * An image notice page: its id, its image's size, its path under the notices' address and the
     * scheme a click opens (a web address opens the browser; any other goes to the game).
     */
    class ImageNoticePage(val id: Long, val path: String, val clickScheme: String = "", val width: Int = 600, val height: Int = 450)

    private val random = SecureRandom()
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val handlers = mutableMapOf<String, (JSONObject) -> JSONObject>()

    /** Every request received, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()

    /** While true, requests are received but never answered. */
    @Volatile
    var silent = false

    val users: MutableMap<String, User> = ConcurrentHashMap()

    /** The game's products, which the "iap-backend" apiIds answer from; a test sets them. */
    val products = CopyOnWriteArrayList<Product>()

    /** The short-term tickets issued: each ticket's request parameters (userId, purpose, expiresIn). */
    val tickets = ConcurrentHashMap<String, JSONObject>()

    /** Which user each provider account ("idPCode:account") logs in as. */
    val accounts: MutableMap<String, String> = ConcurrentHashMap()

    /** The account ("idPCode:account") each forcing mapping key that a refused mapping gave may take. */
    private val forcingKeys: MutableMap<String, String> = ConcurrentHashMap()

    /** The launching document "getLaunching" answers with (its secure values encrypted); a test may change it. */
    var launching: JSONObject = JSONObject()
        .put("launching", JSONObject()
            .put("app", JSONObject()
                .put("typeCode", "GAME")
                .put("language", JSONObject().put("defaultLanguage", "en").put("deviceLanguage", "en"))
                .put("termsService", JSONObject().put("showTermsFlag", false))
                .put("community", JSONObject().put("url", "https://community.example.com/game"))
                .put("customerService", JSONObject().put("type", "GAMEBASE").put("url", "https://cs.example.com/game")))
            .put("tcgbClient", JSONObject()
                .put("stability", JSONObject()
                    .put("appKey", "stability-app-key").put("appKeyVersion", 1)
                    .put("isUseFlag", true).put("isUseFlagSpecificUser", false).put("logLevel", "DEBUG"))))

    /** The game's terms, which "queryTerms" answers with (none when null); a test may change them. */
    @Volatile
    var terms: JSONObject? = JSONObject().put("termsSeq", 1).put("termsVersion", "1.0").put("contents", JSONArray()
        .put(JSONObject().put("termsContentSeq", 11).put("agreed", false))
        .put(JSONObject().put("termsContentSeq", 12).put("agreed", false)))
    /** The image notices "getImageNotices" answers with: their type and pages; a test sets them. */
    @Volatile
    var imageNoticeType = "POPUP"
    val imageNoticePages = CopyOnWriteArrayList<ImageNoticePage>()

    /** When a page hidden "for today" shows again; the start of the next day when null. */
    @Volatile
    var imageNoticeNextPopupTime: Long? = null

    /** When set, "getImageNotices" fails with it. */
    @Volatile
    var imageNoticeFailure: Failure? = null

    val url: String

    init {
        handlers["getLaunching"] = ::getLaunching
        handlers["idPLogin"] = ::login
        handlers["logout"] = ::logout
        handlers["withdraw"] = ::withdraw
        handlers["heartbeat"] = ::heartbeat
        handlers["issueShortTermTicket"] = { issueTicket(it, true) }
        handlers["issueShortTermTicketWithoutLogin"] = { issueTicket(it, false) }
        handlers["temporaryWithdrawal"] = ::temporaryWithdrawal
        handlers["cancelTemporaryWithdrawal"] = ::cancelTemporaryWithdrawal
        handlers["addMapping"] = ::addMapping
        handlers["addMappingForcibly"] = ::addMappingForcibly
        handlers["removeMapping"] = ::removeMapping
        handlers["setUserMeta"] = ::setUserMeta
        handlers["completePurchase"] = ::completePurchase
        handlers["getGamebaseProducts"] = ::getGamebaseProducts
        handlers["getProductWithGamebaseProductId"] = ::getProductWithGamebaseProductId
        handlers["getProductsWithMarketItemId"] = ::getProductsWithMarketItemId
        handlers["queryTerms"] = ::queryTerms
        handlers["updateTerms"] = ::updateTerms
        handlers["getImageNotices"] = ::getImageNotices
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
            e.data.put("header", answerHeader.put("isSuccessful", false).put("resultCode", e.code).put("resultMessage", e.message))
        }
    }

    /** A copy of the launching document with its secure values encrypted for the request's app id. */
    private fun getLaunching(request: JSONObject): JSONObject {
        val appId = request.getJSONObject("header").getString("appId")
        return JSONObject(launching.toString()).also { document -> SECURE_PATHS.forEach { encryptAt(document, it.split('.'), appId) } }
    }

    // Encrypts the value at the path ("*" takes every key) under the parent, where there is one.
    private fun encryptAt(parent: JSONObject, path: List<String>, appId: String) {
        val keys = if (path[0] == "*") parent.keys().asSequence().toList() else listOf(path[0])
        keys.filter { parent.has(it) }.forEach { key ->
            if (path.size == 1) parent.put(key, encrypt(parent.getString(key), appId))
            else parent.optJSONObject(key)?.let { encryptAt(it, path.drop(1), appId) }
        }
    }

    /**
     * AES-256-CBC under a key and IV derived (PBKDF2) from the app id's launching password and a
     * random salt, in Base64 of: 8 free bytes, two markers, the ciphertext, a marker, the salt.
     */
    private fun encrypt(value: String, appId: String): String {
        val salt = ByteArray(8).also { random.nextBytes(it) }
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit")
            .generateSecret(PBEKeySpec(funcAppIdToSecretKey(appId).toCharArray(), salt, 325, 384)).encoded
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derived, 0, 32, "AES"), IvParameterSpec(derived, 32, 16))
        val bytes = ByteArray(8) + "243939216d6e5f65".hexToBytes() + cipher.doFinal(value.toByteArray()) + "53286b23".hexToBytes() + salt
        return Base64.getEncoder().encodeToString(bytes)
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

    /** The provider account the payload's credential names. */
    private fun account(payload: JSONObject): String {
        val credential = payload.optJSONObject("credential") ?: JSONObject()
        return listOf("access_token", "authorization_code", "member_one_time_session")
            .map { credential.optString(it) }.firstOrNull { it.isNotEmpty() }
            ?: throw Failure(3009, "The credential names no account.")
    }

    /** The user's token, the providers mapped to the user and the temporary withdrawal. */
    private fun token(user: User): JSONObject = JSONObject().put("userId", user.userId).put("accessToken", user.accessToken)
        .put("idPList", JSONArray(accounts.filterValues { it == user.userId }.keys.map { it.substringBefore(':') }))
        .put("temporaryWithdrawal", user.gracePeriodDate?.let { JSONObject().put("gracePeriodDate", it) })

    /** Logs in the user of the provider account the credential names, made at its first login; a banned user gets the ban. */
    private fun login(request: JSONObject): JSONObject {
        val payload = request.getJSONObject("payload")
        val idPCode = payload.getString("idPCode")
        val userId = accounts.getOrPut("$idPCode:${account(payload)}") { "user-" + UUID.randomUUID() }
        val user = users.getOrPut(userId) { User(userId, null) }
        user.ban?.let { throw Failure(-4100403, "The user is banned.", JSONObject().put("banInfo", it)) }
        user.accessToken = "token-" + UUID.randomUUID()
        return token(user).put("idPCode", idPCode)
    }

    private fun logout(request: JSONObject): JSONObject {
        val user = caller(request)
        user.accessToken = null
        return JSONObject().put("userId", user.userId)
    }

    private fun withdraw(request: JSONObject): JSONObject {
        val user = caller(request)
        users.remove(user.userId)
        accounts.values.removeAll { it == user.userId }
        return JSONObject().put("userId", user.userId)
    }

    /** A user it holds plays on; one it no longer holds is not a member, and a banned one is refused. */
    private fun heartbeat(request: JSONObject): JSONObject {
        val user = caller(request)
        user.ban?.let { throw Failure(-4100403, "The user is banned.") }
        return JSONObject().put("userId", user.userId)
    }

    /** A ticket for the user's purpose; with [loggedIn] the token must be the user's, else the user need only exist. */
    private fun issueTicket(request: JSONObject, loggedIn: Boolean): JSONObject {
        val parameter = request.getJSONObject("parameter")
        val userId = parameter.optString("userId")
        if (loggedIn) caller(request) else if (userId !in users) throw Failure(-4100401, "No user '$userId'.")
        val ticket = "ticket-" + UUID.randomUUID()
        tickets[ticket] = parameter
        return JSONObject().put("ticket", ticket)
    }

    private fun temporaryWithdrawal(request: JSONObject): JSONObject {
        val user = caller(request)
        user.gracePeriodDate = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L
        return token(user)
    }

    private fun cancelTemporaryWithdrawal(request: JSONObject): JSONObject {
        val user = caller(request)
        user.gracePeriodDate ?: throw Failure(-4100404, "The user is not withdrawing.")
        user.gracePeriodDate = null
        return JSONObject().put("userId", user.userId)
    }

    /** Maps the credential's account to the user; one mapped to another user is refused with a forcing mapping ticket. */
    private fun addMapping(request: JSONObject): JSONObject {
        val user = caller(request)
        val payload = request.getJSONObject("payload")
        val idPCode = payload.getString("idPCode")
        val account = account(payload)
        val owner = accounts["$idPCode:$account"]
        if (owner != null && owner != user.userId) {
            val forcingKey = "forcing-" + UUID.randomUUID()
            forcingKeys[forcingKey] = "$idPCode:$account"
            val ticket = JSONObject().put("forcingMappingKey", forcingKey).put("mappedUserId", owner).put("idPCode", idPCode).put("accessToken", account)
            throw Failure(-4100409, "The account is mapped to another user.", JSONObject().put("forcingMappingTicket", ticket))
        }
        accounts["$idPCode:$account"] = user.userId
        return token(user)
    }

    /** Moves the account of a forcing mapping key to the user. */
    private fun addMappingForcibly(request: JSONObject): JSONObject {
        val user = caller(request)
        val account = forcingKeys.remove(request.getJSONObject("parameter").optString("forcingMappingKey"))
            ?: throw Failure(-4100400, "No such forcing mapping key.")
        accounts[account] = user.userId
        return token(user)
    }

    private fun removeMapping(request: JSONObject): JSONObject {
        val user = caller(request)
        val idPCode = request.getJSONObject("parameter").getString("idPCode")
        accounts.entries.removeAll { it.key.startsWith("$idPCode:") && it.value == user.userId }
        return token(user)
    }

    private fun setUserMeta(request: JSONObject): JSONObject {
        val user = caller(request)
        user.userMeta = request.getJSONObject("payload").getJSONObject("userMetaData")
        return JSONObject().put("userId", user.userId)
    }

    private fun completePurchase(request: JSONObject): JSONObject {
        val user = caller(request)
        user.payments.add(request.getJSONObject("payload").getString("paySeq"))
        return JSONObject().put("userId", user.userId)
    }

    /** The game's terms, each content marked with what the user named in the request last agreed to. */
    private fun queryTerms(request: JSONObject): JSONObject {
        val current = terms?.let { JSONObject(it.toString()) } ?: return JSONObject()
        val agreement = users[request.getJSONObject("parameter").optString("userId")]?.termsAgreements
            ?.lastOrNull { it.getInt("termsSeq") == current.getInt("termsSeq") }?.optJSONArray("contents")
        val agreed = (0 until (agreement?.length() ?: 0)).map { agreement!!.getJSONObject(it) }
            .associate { it.getInt("termsContentSeq") to it.getBoolean("agreed") }
        val contents = current.getJSONArray("contents")
        for (i in 0 until contents.length()) contents.getJSONObject(i).run { put("agreed", agreed[getInt("termsContentSeq")] ?: false) }
        return JSONObject().put("terms", current)
    }

    /** Keeps the user's agreement to the game's current terms; other terms are refused. */
    private fun updateTerms(request: JSONObject): JSONObject {
        val user = caller(request)
        val termsSeq = request.getJSONObject("parameter").getInt("termsSeq")
        if (termsSeq != terms?.getInt("termsSeq")) throw Failure(6101, "No terms '$termsSeq'.")
        user.termsAgreements.add(JSONObject(request.getJSONObject("payload").toString()).put("termsSeq", termsSeq))
        return JSONObject().put("userId", user.userId)
    }

    // The products of the store the request names.
    private fun storeProducts(request: JSONObject) =
        request.getJSONObject("parameter").optString("storeCode").let { store -> products.filter { it.storeCode == store } }

    private fun parameter(request: JSONObject, key: String) = request.getJSONObject("parameter").getString(key)

    private fun List<Product>.toJson() = JSONArray(map { it.toJson() })

    /** The store's products that can be bought, and those that can't. */
    private fun getGamebaseProducts(request: JSONObject): JSONObject {
        val (valid, invalid) = storeProducts(request).partition { it.isActive }
        return JSONObject().put("products", valid.toJson()).put("invalidProducts", invalid.toJson())
    }

    /** The product of that id; none (no "product") when the store has no such product. */
    private fun getProductWithGamebaseProductId(request: JSONObject): JSONObject {
        val id = parameter(request, "gamebaseProductId")
        return JSONObject().put("product", storeProducts(request).firstOrNull { it.gamebaseProductId == id }?.toJson())
    }

    private fun getProductsWithMarketItemId(request: JSONObject): JSONObject {
        val id = parameter(request, "marketItemId")
        return JSONObject().put("products", storeProducts(request).filter { it.marketItemId == id }.toJson())
    }

    /**
     * The image notices: a popup's page is the address plus its path; a rolling notice's page is
     * the address itself. A page hidden for today shows again at the start of the next day.
     */
    private fun getImageNotices(request: JSONObject): JSONObject {
        imageNoticeFailure?.let { throw it }
        val rolling = imageNoticeType == "ROLLING"
        val address = server.url("/imagenotice").toString() + if (rolling) "/rolling?rollingImageNoticeId=1" else ""
        val pages = imageNoticePages.map { page ->
            val clickType = when {
                page.clickScheme.isEmpty() -> "none"
                page.clickScheme.startsWith("http") -> "openUrl"
                else -> "custom"
            }
            JSONObject().put("imageNoticeId", page.id).put("path", page.path)
                .put("clickScheme", URLEncoder.encode(page.clickScheme, "utf-8")).put("clickType", clickType)
                .put("imageInfo", JSONObject().put("width", page.width).put("height", page.height))
        }
        val nextDay = imageNoticeNextPopupTime ?: LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return JSONObject().put("hasImageNotice", pages.isNotEmpty()).put("type", imageNoticeType).put("address", address)
            .put("footerHeight", 40).put("nextPopupTimeMillis", nextDay).put("rollingImageNoticeId", if (rolling) 1 else null)
            .put("pageList", JSONArray(pages))
    }

    private companion object {
        // Where the launching document holds secure values (the client decrypts them).
        val SECURE_PATHS = listOf("launching.tcgbClient.stability.appKey", "tcProduct.*.appKey", "launching.app.idP.*.clientSecret")
    }
}
