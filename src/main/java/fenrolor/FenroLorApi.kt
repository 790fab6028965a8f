package fenrolor

import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.GamebaseException

interface FenroLorApi {

    /**
     * onFailure's token is null when the response was missing or its body did not parse; otherwise
     * it is the token parsed from the failed response.
     */
    interface AddMappingCallback {
        fun onSuccess(authToken: AuthToken)
        fun onFailure(authToken: AuthToken?, gamebaseException: GamebaseException)
    }

    /**
     * Success also delivers an AuthToken, parsed from the removal response.
     */
    interface RemoveMappingCallback {
        fun onSuccess(authToken: AuthToken)
        fun onFailure(authToken: AuthToken?, gamebaseException: GamebaseException)
    }

    fun addMappingWithProvider(
            userId: String,
            accessToken: String,
            authProviderConfiguration: AuthProviderConfiguration,
            authProviderCredential: AuthProviderCredential,
            callback: AddMappingCallback)

    /** forcibly mapping  */
    fun addMappingForcibly(
            userId: String,
            currentUserAccessToken: String,
            forcingMappingTicket: ForcingMappingTicket,
            callback: AddMappingCallback)

    /** forcibly mapping with provider mapping key */
    fun addMappingForciblyWithProvider(
            userId: String,
            accessToken: String,
            forcingMappingKey: String,
            authProviderConfiguration: AuthProviderConfiguration,
            authProviderCredential: AuthProviderCredential,
            callback: AddMappingCallback)

    /**
     * 계정의 매핑 제거
     *
     * @param providerName 제거할 매핑 계정의 IdPCode
     * @param userId 제거할 매핑 계정에 대한 UserId
     * @param accessToken 제거할 매핑 계정에 대한 AccessToken
     * @param callback 응답 콜백.
     */
    fun removeMapping(
            providerName: String,
            userId: String,
            accessToken: String,
            callback: RemoveMappingCallback)

}
