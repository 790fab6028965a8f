package authprovider

/**
 * What a login provider gives for its user ("provider_name", "access_token",
 * "authorization_code", ...): the game server logs the user in with it.
 */
class AuthProviderCredential(val credential: Map<String, Any?>) {
    fun getAccessToken(): String? = credential["access_token"] as String?
    fun getAuthorizationCode(): String? = credential["authorization_code"] as String?
}
