package auth

import com.pridalio.android.gamebase.auth.data.AuthToken

/**
 * Hears each login's token, with the access token and login provider of the session it replaces
 * (null when there was none).
 */
abstract class AuthTokenListener {
    open fun onAuthTokenUpdate(newAuthToken: AuthToken, existAuthToken: String?, existIdPType: String?) {
    }
}
