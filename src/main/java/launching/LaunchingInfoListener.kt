package launching

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.launching.data.LaunchingInfo

/**
 * Hears the launching information each time it is fetched, and a failed fetch.
 */
interface LaunchingInfoListener {
    fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo)

    fun onGetLaunchingFailed(gbException: GamebaseException) {
    }
}
