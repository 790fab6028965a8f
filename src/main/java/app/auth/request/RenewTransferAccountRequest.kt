/*
 * Builds a renewTransferAccount gateway request carrying userId, the renewal mode and target
 * types, and a nested account map with id and password.
 */
package app.auth.request

import app.util2.TextUtils
import validation.ArgumentChecks
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType

internal class RenewTransferAccountRequest(
    userId: String?,
    accessToken: String?,
    renewalModeType: RenewalModeType,
    renewalTargetType: RenewalTargetType,
    id: String?,
    password: String?,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("renewTransferAccount", accessToken, serverApiVersion, appId) {
    init {
        ArgumentChecks.checkNotEmpty(userId, "userId")
        putParam("userId", userId!!)
        // Both enums are sent by constant name, so renaming a constant changes the value sent.
        putValue("renewalModeType", renewalModeType.name)
        putValue("renewalTargetType", renewalTargetType.name)

        // Both keys are always put in the map. An empty id or password is stored as null, so ""
        // and null are sent the same way.
        val accountParam = HashMap<String, String?>()
        accountParam.put("id", if (TextUtils.isNullOrEmpty(id)) null else id)
        accountParam.put("password", if (TextUtils.isNullOrEmpty(password)) null else password)
        putValue("account", accountParam)
    }
}
