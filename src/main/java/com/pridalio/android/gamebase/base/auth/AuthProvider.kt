/*
 * Declares what a login provider implements: setup with a configuration, a login that answers
 * through LoginCallback with a credential, an error or a cancel, forwarding of activity results,
 * and a logout and withdraw that report only success.
 */
package com.pridalio.android.gamebase.base.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * A login provider the game hands in (GamebaseConfiguration.authProviders): it signs the user in
 * with the provider and gives the credential the game server logs in with.
 */
interface AuthProvider {
    fun getError(): GamebaseException?
    fun isSupported(): Boolean
    fun getProviderName(): String?
    fun getUserId(): String?
    fun getPassword(): String?
    fun getAccessToken(): String?

    fun initialize(applicationContext: Context, authProviderConfiguration: AuthProviderConfiguration)

    /**
     * The callback is nullable, so an implementation must work when none is given.
     */
    fun login(activity: Activity, authProviderConfiguration: AuthProviderConfiguration, callback: LoginCallback?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * Unlike login and withdraw, logout accepts a null activity.
     */
    fun logout(activity: Activity?, callback: LogoutCallback?)

    fun withdraw(activity: Activity, callback: WithdrawCallback?)

    interface LoginCallback {
        fun onSuccess(credential: AuthProviderCredential, additionalInfo: Any?)
        fun onError(exception: GamebaseException)
        fun onCancel(data: Intent?)
    }

    /**
     * As a fun interface it can be passed as a Kotlin lambda.
     */
    fun interface LogoutCallback {
        fun onSuccess()
    }

    fun interface WithdrawCallback {
        fun onSuccess()
    }
}
