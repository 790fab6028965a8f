/*
 * Runs a member login through a web-view activity and turns its result into a provider credential.
 * initialize records the provider name, or an error if validation fails. login then keeps the
 * caller's callback, builds the gamebase URL with provider, client and callback parameters, and
 * starts the activity. onActivityResult maps success, cancel or failure onto that callback and
 * clears it, so each login gets one answer. Subclasses can change the activity and add query or
 * credential parameters through three open hooks.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.log.Logger
import java.net.URI
import java.util.Locale
import validation.ParamValidator

abstract class AuthMemberWebViewLoginBase : AuthProvider {

    private var providerName: String? = null
    private var credential: AuthProviderCredential? = null
    private var loginCallback: AuthProvider.LoginCallback? = null
    /**
     * Set by initialize when validation fails; exposed through getError and the protected
     * accessors.
     */
    private var error: GamebaseException? = null

    override fun getError() = error

    override fun isSupported(): Boolean = true

    override fun getProviderName(): String? {
        return providerName
    }

    override fun getUserId(): Nothing? {
        return null
    }

    override fun getPassword(): Nothing? {
        return null
    }

    /**
     * Prefers the access token and falls back to the authorization code, so the authorization code
     * is returned only when the credential has no access token.
     */
    override fun getAccessToken(): String? {
        if (credential?.getAccessToken() != null) {
            return credential?.getAccessToken()
        }

        if (credential?.getAuthorizationCode() != null) {
            return credential?.getAuthorizationCode()
        }
        return null
    }

    override fun initialize(applicationContext: Context, authProviderConfiguration: AuthProviderConfiguration) {
        Logger.d(TAG, "initialize()")

        // Each check returns early, so a failure leaves providerName as it was (null on the first
        // call).
        error = ParamValidator.validateNotNull(applicationContext, "applicationContext")
        if (error != null) {
            return
        }

        error = ParamValidator.validateNotNull(authProviderConfiguration, "authProviderConfiguration")
        if (error != null) {
            return
        }

        providerName = authProviderConfiguration.getProviderName()
    }

    override fun login(
        activity: Activity,
        authProviderConfiguration: AuthProviderConfiguration,
        callback: AuthProvider.LoginCallback?
    ) {
        Logger.d(TAG, "login()")

        // Kept for onActivityResult; a new login replaces any callback still pending.
        loginCallback = callback

        val intent = Intent(activity, getLoginActivityClass())

        // If initialize never ran, providerName is null and the string template below writes
        // "null" into the query.
        val params = hashMapOf<String, Any?>(
            "socialNetworkingServiceCode" to providerName,
            "clientId" to authProviderConfiguration.getClientId(),
            "svcUrl" to CALLBACK_URL
        )

        val tokenKind = authProviderConfiguration.getTokenKind()
        if (tokenKind != null) {
            params["tokenKind"] = tokenKind
        }

        // Subclass extras go in last, so they override any base key with the same name.
        params.putAll(getLoginExtras())

        // Joins the parameters as "key=value" pairs separated by '&'
        val queryString = params.map { "&${it.key}=${it.value}" }
            .fold("") { acc, next ->
                if (acc.isEmpty()) {
                    // The first piece drops its leading '&': pieces "&a=1" and "&b=2" fold to
                    // "a=1", then "a=1&b=2". HashMap order is not fixed, so the parameter order
                    // can vary.
                    next.substring(1)
                } else {
                    "$acc$next"
                }
            }

        val loginUri =  try {
            // A missing URL throws here through !!, as does a malformed one; both are reported as
            // error 3009 and login stops.
            val loginUrl = authProviderConfiguration.getGamebaseUrl()!!
            URI(loginUrl)
        } catch(e: Exception) {
            loginCallback?.onError(GamebaseError.newError(DOMAIN, 3009, GamebaseException(DOMAIN, -1, "[$providerName] 'loginUrls.gamebaseUrl' is not exist in launchingInfo.")))
            loginCallback = null
            return
        }
        // Keeps only the scheme, authority and path of the configured URL; any query or fragment
        // it had is replaced. This constructor quotes characters not allowed in a URI.
        val uri = URI(loginUri.scheme, loginUri.authority, loginUri.path, queryString, null);

        var title = authProviderConfiguration.getTitle()
        if (title == null) {
            // For providerName "google" this gives "GOOGLE Login"; with no name it gives "GAMEBASE
            // Login".
            title = "${(providerName ?: "GAMEBASE").uppercase(Locale.ROOT)} Login"
        }
        intent.putExtra("title", title)

        authProviderConfiguration.getTitleBgColor()?.let {
            intent.putExtra("titleBgColor", it)
        }

        authProviderConfiguration.getTitleTextColor()?.let {
            intent.putExtra("titleTextColor", it)
        }

        intent.putExtra("url", uri.toString())
        // The same constant is sent as svcUrl in the query.
        intent.putExtra("serviceCallbackUrl", CALLBACK_URL)

        // onActivityResult acts only on results that carry this request code.
        activity.startActivityForResult(intent, REQUEST_LOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null callback means no login is pending, for example because the URI step already
        // failed, so the result is dropped.
        val callback = loginCallback
        if (callback == null) {
            Logger.v(TAG, "[$providerName] login callback is null. Do not proceed further sign-in process.")
            return
        }

        // Results for other request codes return before the callback is cleared, so the pending
        // login keeps waiting.
        when (requestCode) {
            REQUEST_LOGIN -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val authSession = data?.getStringExtra("authSession")
                        val accessToken = data?.getStringExtra("accessToken")
                        val authCode = data?.getStringExtra("authCode")

                        // Only authSession and accessToken are checked, so a result that carries
                        // just authCode still takes this error branch.
                        if (authSession.isNullOrEmpty() && accessToken.isNullOrEmpty()) {
                            callback.onError(
                                GamebaseError.newError(
                                    DOMAIN,
                                    3009,
                                    GamebaseException(
                                        DOMAIN, -1,
                                        "AuthMemberWebViewLoginBase finished with success, but 'authSession' or 'accessToken' or 'authCode' is not exist."
                                    )
                                )
                            )
                            return
                        } else {
                            // This throws if initialize never set providerName.
                            val params =
                                hashMapOf<String, Any?>("provider_name" to providerName!!)
                            // Subclass extras can replace provider_name, but the values received
                            // below always override their own keys.
                            params.putAll(getCredentialExtras())

                            if (authSession != null) {
                                params["member_one_time_session"] = authSession
                                Logger.v(TAG, "authSession received")
                            }

                            if (accessToken != null) {
                                params["access_token"] = accessToken
                                Logger.v(TAG, "accessToken received")
                            }

                            if (authCode != null) {
                                params["authorization_code"] = authCode
                                Logger.v(TAG, "authCode received")
                            }

                            // Cached so getAccessToken can read it later; logout and withdraw
                            // clear it.
                            credential = AuthProviderCredential(params)
                            callback.onSuccess(credential!!, null)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        callback.onCancel(data)
                    }
                    else -> {
                        // Any result code other than OK or CANCELED counts as failure; the error
                        // is read from the JSON extra and the login URL, if present, is attached.
                        val authGamebaseException = GamebaseException.from(data?.getStringExtra("errorJsonString"))
                        callback.onError(GamebaseError.newError(DOMAIN, 3009, authGamebaseException).also { exception ->
                            data?.let {
                                if (it.hasExtra("loginUrl")) {
                                    exception.putExtra("loginUrl", it.getStringExtra("loginUrl"))
                                }
                            }
                        })
                    }
                }
            }
            else -> return
        }
        // Cleared so that any later result is ignored.
        loginCallback = null
    }

    override fun logout(activity: Activity?, callback: AuthProvider.LogoutCallback?) {
        Logger.d(TAG, "logout()")

        // Only the cached credential is dropped, and the callback always gets success.
        credential = null
        callback?.onSuccess()
    }

    override fun withdraw(activity: Activity, callback: AuthProvider.WithdrawCallback?) {
        Logger.d(TAG, "withdraw()")

        credential = null
        callback?.onSuccess()
    }

    protected fun getStoredError(): GamebaseException? {
        return error
    }

    protected fun setError(error: GamebaseException?) {
        this.error = error
    }

    protected fun getStoredProviderName(): String? {
        return providerName
    }

    /**
     * Hook for a subclass to start a different login activity.
     */
    open fun getLoginActivityClass(): Class<*> {
        return MemberWebViewLoginActivity::class.java
    }

    /**
     * Extra query parameters; they override base keys with the same name.
     */
    open fun getLoginExtras(): Map<String, Any?> {
        return emptyMap()
    }

    /**
     * Extra credential parameters, added right after provider_name.
     */
    open fun getCredentialExtras(): Map<String, Any?> {
        return emptyMap()
    }

    companion object {
        private const val TAG = "AuthMemberWebViewLoginBase"
        private const val DOMAIN = "com.pridalio.android.gamebase.auth.AuthMemberWebViewLoginBase"
        private const val CALLBACK_URL = "gamebase://toast.gamebase/auth"
        private const val REQUEST_LOGIN = 38503
    }
}
