/*
 * Implements FenroLorApi by turning each mapping call into a request sent over the injected
 * GamebaseWebSocket, with serverApiVersion and appId added to every request. Each public method
 * validates its arguments, builds its request and registers a lambda that forwards the outcome to
 * a matching companion handler. The handlers share one decision order: parse an AuthToken from the
 * response body, then prefer a transport exception, then a missing response, then a failed parse,
 * and only then split on response.isSuccessful. The handlers live in the companion and receive the
 * client instance only to reach its private error builders.
 */
package fenrolor

import app.auth.request.AddMappingForciblyRequest
import app.auth.request.RemoveMappingRequest
import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.request.AddMappingWithProviderRequest
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import errors.ResponseErrorFactory
import protocol.ApiResponse
import validation.ArgumentChecks
import protocol.Request

/**
 * The socket is the only transport used here, and serverApiVersion and appId are passed unchanged
 * into each request built below.
 */
internal class FenroLorClient(
    private val mGamebaseWebSocket: GamebaseWebSocket,
    private val serverApiVersion: String,
    private val appId: String
) : FenroLorApi {

    /**
     * Adds a mapping without forcing; only userId, the configuration and the credential are
     * validated before the request is built.
     */
    override fun addMappingWithProvider(
        userId: String, accessToken: String, authProviderConfiguration: AuthProviderConfiguration,
        authProviderCredential: AuthProviderCredential, callback: FenroLorApi.AddMappingCallback
    ) {
        Logger.d(TAG, "requestAddMapping()")

        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotNull(authProviderConfiguration, "providerConfiguration")
        ArgumentChecks.checkNotNull(authProviderCredential, "providerCredential")

        // The third argument is false here, while addMappingForciblyWithProvider passes true
        // together with a forcingMappingKey through a longer constructor.
        val request = AddMappingWithProviderRequest(
            userId, accessToken, false,
            authProviderConfiguration, authProviderCredential,
            serverApiVersion, appId
        )

        // The caller's callback is never invoked by this method itself; it is reached through
        // onAddMappingResult once the socket hands back the outcome.
        mGamebaseWebSocket.request(request) { sentRequest, response, exception ->
            onAddMappingResult(callback, this@FenroLorClient, sentRequest, response, exception)
        }
    }

    /**
     * Forced mapping from a ticket: besides the current user's id and token, the ticket's key,
     * idPCode and access token must each be non-empty before the request is built.
     */
    override fun addMappingForcibly(
        userId: String, currentUserAccessToken: String,
        forcingMappingTicket: ForcingMappingTicket, callback: FenroLorApi.AddMappingCallback
    ) {
        Logger.d(TAG, "requestAddMapping forcibly()")

        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(currentUserAccessToken, "currentUserAccessToken")
        ArgumentChecks.checkNotEmpty(forcingMappingTicket.forcingMappingKey, "forcingMappingKey")
        ArgumentChecks.checkNotEmpty(forcingMappingTicket.idPCode, "idPCode")
        ArgumentChecks.checkNotEmpty(forcingMappingTicket.accessToken, "mappedUserAccessToken")

        val request = AddMappingForciblyRequest(
            userId, currentUserAccessToken,
            forcingMappingTicket, serverApiVersion, appId
        )

        mGamebaseWebSocket.request(request) { sentRequest, response, exception ->
            onAddMappingForciblyResult(callback, this@FenroLorClient, sentRequest, response, exception)
        }
    }

    /**
     * Only userId and forcingMappingKey are validated here; the configuration and credential go
     * into the request as given.
     */
    override fun addMappingForciblyWithProvider(
        userId: String, accessToken: String, forcingMappingKey: String,
        authProviderConfiguration: AuthProviderConfiguration,
        authProviderCredential: AuthProviderCredential,
        callback: FenroLorApi.AddMappingCallback
    ) {
        Logger.d(TAG, "requestAddMapping forcibly()")

        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(forcingMappingKey, "forcingMappingKey")

        val request = AddMappingWithProviderRequest(
            userId, accessToken, true, forcingMappingKey,
            authProviderConfiguration, authProviderCredential,
            serverApiVersion, appId
        )

        mGamebaseWebSocket.request(request) { sentRequest, response, exception ->
            onAddMappingForciblyWithProviderResult(callback, this@FenroLorClient, sentRequest, response, exception)
        }
    }

    /**
     * All three string arguments are validated, and the outcome goes through
     * onRemoveMappingResult, whose success path also needs a parseable AuthToken in the response
     * body.
     */
    override fun removeMapping(
        providerName: String, userId: String, accessToken: String,
        callback: FenroLorApi.RemoveMappingCallback
    ) {
        Logger.d(TAG, "requestRemoveMapping()")

        ArgumentChecks.checkNotEmpty(providerName, "providerName")
        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(accessToken, "accessToken")

        val request = RemoveMappingRequest(providerName, userId, accessToken, serverApiVersion, appId)

        mGamebaseWebSocket.request(request) { sentRequest, response, exception ->
            onRemoveMappingResult(callback, this@FenroLorClient, sentRequest, response, exception)
        }
    }

    /**
     * Builds the error used when the socket reports neither an exception nor a response; it is
     * logged at warning level and carries DOMAIN and UNKNOWN_ERROR.
     */
    private fun createNullResponseError(): GamebaseException {
        val message = "GamebaseException is null but response is null, too!"
        Logger.w(TAG, message)

        return GamebaseError.newErrorWithAppendMessage(
            DOMAIN, UNKNOWN_ERROR, message
        )
    }

    /**
     * Builds the error for a response whose body produced no AuthToken, whether because the body
     * was null or because parsing threw.
     */
    private fun createAuthTokenParseError(): GamebaseException {
        val message = "authToken parsing failed."
        Logger.w(TAG, message)

        return GamebaseError.newErrorWithAppendMessage(
            DOMAIN, UNKNOWN_ERROR, message
        )
    }

    companion object {

        /**
         * Chooses between onSuccess and onFailure. The token is parsed first and parse exceptions
         * are only logged, so even a failure caused by an exception can hand the caller the parsed
         * token. Examples: exception set and body parses gives onFailure(token, exception); no
         * exception, body parses, isSuccessful false gives onFailure(token, ResponseErrorFactory
         * error labelled addMapping); no exception and body missing or unparseable gives
         * onFailure(null, parse error) whatever isSuccessful says.
         */
        private fun onAddMappingResult(
            callback: FenroLorApi.AddMappingCallback, client: FenroLorClient,
            request: Request?, response: ApiResponse?, exception: GamebaseException?
        ) {
            // Stays null when the response or its body is null, or when fromJson throws.
            var authToken: AuthToken? = null
            try {
                authToken = if (response != null) {
                    response.body?.let { ValueObject.fromJson(it, AuthToken::class.java) }
                } else {
                    null
                }
            } catch (e: Exception) {
                Logger.v(TAG, e.message)
            }

            // A transport exception takes precedence over every response-based outcome.
            if (exception != null) {
                callback.onFailure(authToken, exception)
                return
            }

            if (response == null) {
                callback.onFailure(null, client.createNullResponseError())
                return
            }

            // Checked before isSuccessful, so an unsuccessful response with an unparseable body is
            // reported as a parse error rather than through ResponseErrorFactory.
            if (authToken == null) {
                callback.onFailure(null, client.createAuthTokenParseError())
                return
            }

            if (response.isSuccessful) {
                Logger.d(TAG, "Request addMapping successful")
                callback.onSuccess(authToken)
            } else {
                Logger.v(TAG, "Request addMapping failed (${response.body})")

                val responseError = ResponseErrorFactory.create(response, DOMAIN, "addMapping")
                callback.onFailure(authToken, responseError)
            }
        }

        /**
         * Same decision order as onAddMappingResult with its own log text; the error built for an
         * unsuccessful response is still labelled addMapping.
         */
        private fun onAddMappingForciblyResult(
            callback: FenroLorApi.AddMappingCallback, client: FenroLorClient,
            request: Request?, response: ApiResponse?, exception: GamebaseException?
        ) {
            var authToken: AuthToken? = null
            try {
                authToken = if (response != null) {
                    // The body goes straight to fromJson; anything it throws is caught below and
                    // leaves authToken null.
                    ValueObject.fromJson(response.body, AuthToken::class.java)
                } else {
                    null
                }
            } catch (e: Exception) {
                Logger.v(TAG, e.message)
            }

            if (exception != null) {
                callback.onFailure(authToken, exception)
                return
            }

            if (response == null) {
                callback.onFailure(null, client.createNullResponseError())
                return
            }

            if (authToken == null) {
                callback.onFailure(null, client.createAuthTokenParseError())
                return
            }

            if (response.isSuccessful) {
                Logger.d(TAG, "Request addMappingForcibly successful")
                callback.onSuccess(authToken)
            } else {
                Logger.v(TAG, "Request addMappingForcibly failed (${response.body})")

                val responseError = ResponseErrorFactory.create(response, DOMAIN, "addMapping")
                callback.onFailure(authToken, responseError)
            }
        }

        /**
         * Handles addMappingForciblyWithProvider outcomes with the same order, log text and
         * addMapping error label as onAddMappingResult.
         */
        private fun onAddMappingForciblyWithProviderResult(
            callback: FenroLorApi.AddMappingCallback, client: FenroLorClient,
            request: Request?, response: ApiResponse?, exception: GamebaseException?
        ) {
            var authToken: AuthToken? = null
            try {
                authToken = if (response != null) {
                    response.body?.let { ValueObject.fromJson(it, AuthToken::class.java) }
                } else {
                    null
                }
            } catch (e: Exception) {
                Logger.v(TAG, e.message)
            }

            if (exception != null) {
                callback.onFailure(authToken, exception)
                return
            }

            if (response == null) {
                callback.onFailure(null, client.createNullResponseError())
                return
            }

            if (authToken == null) {
                callback.onFailure(null, client.createAuthTokenParseError())
                return
            }

            if (response.isSuccessful) {
                Logger.d(TAG, "Request addMapping successful")
                callback.onSuccess(authToken)
            } else {
                Logger.v(TAG, "Request addMapping failed (${response.body})")

                val responseError = ResponseErrorFactory.create(response, DOMAIN, "addMapping")
                callback.onFailure(authToken, responseError)
            }
        }

        /**
         * Same order as the add handlers, but a removal is also reported with the AuthToken parsed
         * from the response body, so a missing or unparseable body fails with the parse error even
         * when isSuccessful is true.
         */
        private fun onRemoveMappingResult(
            callback: FenroLorApi.RemoveMappingCallback, client: FenroLorClient,
            request: Request?, response: ApiResponse?, exception: GamebaseException?
        ) {
            var authToken: AuthToken? = null
            try {
                authToken = if (response != null) {
                    response.body?.let { ValueObject.fromJson(it, AuthToken::class.java) }
                } else {
                    null
                }
            } catch (e: Exception) {
                Logger.v(TAG, e.message)
            }

            if (exception != null) {
                callback.onFailure(authToken, exception)
                return
            }

            if (response == null) {
                callback.onFailure(null, client.createNullResponseError())
                return
            }

            if (authToken == null) {
                callback.onFailure(null, client.createAuthTokenParseError())
                return
            }

            if (response.isSuccessful) {
                Logger.d(TAG, "Request removeMapping successful")
                callback.onSuccess(authToken)
            } else {
                Logger.v(TAG, "Request removeMapping failed (${response.body})")

                val responseError = ResponseErrorFactory.create(response, DOMAIN, "removeMapping")
                callback.onFailure(authToken, responseError)
            }
        }

        /**
         * TAG labels every log line; DOMAIN goes to both the locally built errors and
         * ResponseErrorFactory, and UNKNOWN_ERROR only to the local ones.
         */
        private const val TAG = "FenroLor"

        private const val DOMAIN = "com.pridalio.android.gamebase.auth.mapping.FenroLor"

        private const val UNKNOWN_ERROR = 3999
    }

}
