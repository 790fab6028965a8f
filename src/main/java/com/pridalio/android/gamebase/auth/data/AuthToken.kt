package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What a login gives: the user and the token of the session.
 */
class AuthToken(val userId: String?, val accessToken: String?) : ValueObject()
