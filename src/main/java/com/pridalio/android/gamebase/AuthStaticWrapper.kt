/*
 * Every public entry starts with session(). It records the activity on the core and yields the
 * component the entry needs (the withdrawal component or the FenroLor client) paired with the
 * current token. Otherwise it sends the error to the caller's callback and yields null, so the
 * entry stops at its ?: return. The component then calls the server with the user's id and access
 * token. Withdrawal and mapping results go to the internal report, though removal is not reported,
 * and each answer to the game is posted through runOnUiThread.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.util.runOnUiThread
import fenrolor.FenroLorApi
import org.json.JSONObject

// Static account entry points for the logged-in user (withdrawal, temporary withdrawal, account
// mapping), and the activity results that the web-view login and the ban page wait for.
class AuthStaticWrapper {
    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.AuthStaticWrapper"

        // The core's component with the logged-in user's token; without them the caller gets
        // error 1 (not initialized) or 2 (not logged in).
        private fun <T : Any> session(activity: Activity, component: (GamebaseCoreProvider) -> T?, onMissing: (GamebaseException) -> Unit): Pair<T, AuthToken>? {
            val core = GamebaseCoreProvider.getInstance()
            core.activity = activity
            val part = component(core)
            val token = core.authToken
            // Initialization is tested first: an uninitialized core or a missing component gives 1
            // even when a token exists. Only a ready core with no user id or access token gives 2.
            val code = when {
                !core.isInitialized() || part == null -> 1
                token?.userId == null || token.accessToken == null -> 2
                else -> return Pair(part, token)
            }
            // The error reaches onMissing later, on the UI thread, while session returns null at
            // once.
            runOnUiThread { onMissing(GamebaseError.newError(DOMAIN, code)) }
            return null
        }

        /** Withdraws the user: the server removes the user, and the session ends. */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun withdraw(activity: Activity, callback: GamebaseCallback?) {
            val (withdrawal, token) = session(activity, { it.authWithdraw }) { callback?.onCallback(it) } ?: return
            // These !! cannot fail: session returns a pair only when the token's userId and
            // accessToken are both non-null.
            withdrawal.withdraw(token.userId!!, token.accessToken!!) { error ->
                runOnUiThread {
                    val core = GamebaseCoreProvider.getInstance()
                    // Only a successful withdrawal ends the session (token cleared, heartbeat
                    // stopped) and asks the last login's provider to withdraw as well; a failure
                    // leaves the session untouched. The report and the callback follow in both
                    // cases.
                    if (error == null) {
                        core.authToken = null
                        core.heartbeat?.stop()
                        // The provider is found by the stored last provider name among the
                        // configuration's providers. If either is absent, no provider is told.
                        Gamebase.getLastLoggedInProvider()?.let { core.configuration?.authProviders?.get(it) }?.withdraw(activity, null)
                    }
                    core.internalReport?.reportWithdrawEvent(error)
                    callback?.onCallback(error)
                }
            }
        }

        /** Asks for the user's withdrawal at the end of a grace period, which the callback gives. */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun requestTemporaryWithdrawal(activity: Activity, callback: GamebaseDataCallback<TemporaryWithdrawalInfo>?) {
            val (withdrawal, token) = session(activity, { it.authWithdraw }) { callback?.onCallback(null, it) } ?: return
            withdrawal.requestTemporaryWithdrawal(token.userId!!, token.accessToken!!) { info, error ->
                GamebaseCoreProvider.getInstance().internalReport?.reportRequestTemporaryWithdrawalEvent(error)
                runOnUiThread { callback?.onCallback(info, error) }
            }
        }

        /** Cancels the user's temporary withdrawal. */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun cancelTemporaryWithdrawal(activity: Activity, callback: GamebaseCallback?) {
            val (withdrawal, token) = session(activity, { it.authWithdraw }) { callback?.onCallback(it) } ?: return
            withdrawal.cancelTemporaryWithdrawal(token.userId!!, token.accessToken!!) { error ->
                GamebaseCoreProvider.getInstance().internalReport?.reportCancelTemporaryWithdrawalEvent(error)
                runOnUiThread { callback?.onCallback(error) }
            }
        }

        /**
         * Maps the provider account that [credential] names ("provider_name", "access_token", ...)
         * to the user. When the account belongs to another user, the error carries the ticket that
         * forces the mapping (extra "forcingMappingTicket", its JSON) for [addMappingForcibly].
         */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun addMappingWithCredential(activity: Activity, credential: Map<String, Any?>, callback: GamebaseDataCallback<AuthToken>?) {
            val (client, token) = session(activity, { it.fenroLorClient }) { callback?.onCallback(null, it) } ?: return
            // as? String turns a value that is not text into null, which then fails with error 3
            // like an absent name.
            val providerName = credential["provider_name"] as? String
            if (providerName.isNullOrEmpty()) {
                runOnUiThread { callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "'provider_name' is missing.")) }
                return
            }
            // A provider that the launching information does not configure is still tried, with
            // empty settings whose getters all give null.
            val configuration = GamebaseCoreProvider.getInstance().launchingInfo?.getAuthProviderConfiguration(providerName)
                ?: AuthProviderConfiguration(providerName, JSONObject())
            client.addMappingWithProvider(token.userId!!, token.accessToken!!, configuration, AuthProviderCredential(credential),
                mappingCallback(callback) { GamebaseCoreProvider.getInstance().internalReport?.reportMappingEvent(providerName, null, it) })
        }

        /** Maps the account of [ticket] to the user, taking it from the user it was mapped to. */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun addMappingForcibly(activity: Activity, ticket: ForcingMappingTicket, callback: GamebaseDataCallback<AuthToken>?) {
            val (client, token) = session(activity, { it.fenroLorClient }) { callback?.onCallback(null, it) } ?: return
            client.addMappingForcibly(token.userId!!, token.accessToken!!, ticket,
                mappingCallback(callback) { GamebaseCoreProvider.getInstance().internalReport?.reportForcingMappingEvent(ticket, it) })
        }

        /** Removes the user's mapping of [providerName]. */
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun removeMapping(activity: Activity, providerName: String, callback: GamebaseDataCallback<AuthToken>?) {
            val (client, token) = session(activity, { it.fenroLorClient }) { callback?.onCallback(null, it) } ?: return
            // Unlike the two add paths, removal writes no report and drops any token that comes
            // with a failure.
            client.removeMapping(providerName, token.userId!!, token.accessToken!!, object : FenroLorApi.RemoveMappingCallback {
                override fun onSuccess(authToken: AuthToken) = runOnUiThread { callback?.onCallback(authToken, null) }
                override fun onFailure(authToken: AuthToken?, gamebaseException: GamebaseException) =
                    runOnUiThread { callback?.onCallback(null, gamebaseException) }
            })
        }

        /**
         * Builds the shared callback of both add paths. report gets null on success or the
         * failure's exception, and always runs before the game's callback is posted.
         */
        private fun mappingCallback(callback: GamebaseDataCallback<AuthToken>?, report: (GamebaseException?) -> Unit) =
            object : FenroLorApi.AddMappingCallback {
                override fun onSuccess(authToken: AuthToken) {
                    report(null)
                    runOnUiThread { callback?.onCallback(authToken, null) }
                }

                override fun onFailure(authToken: AuthToken?, gamebaseException: GamebaseException) {
                    // The ticket is added to the exception before reporting, so the report and the
                    // game both see the extra. A failure without a ticket goes through as it is.
                    authToken?.forcingMappingTicket?.let { gamebaseException.putExtra("forcingMappingTicket", it.toJsonString()) }
                    report(gamebaseException)
                    runOnUiThread { callback?.onCallback(null, gamebaseException) }
                }
            }
    }
}
