package terms

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.terms.GamebaseTerms
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.util.runOnUiThread

/**
 * Between the terms wrapper and the terms component: without the component (before the start) a
 * call answers "not initialized", showing the terms needs an activity and an update its
 * configuration, and a query without a callback is dropped, since nobody would hear its result.
 */
internal object TermsRequestApi {
    private const val TAG = "TermsRequestApi"
    private const val DOMAIN = "terms.TermsRequestApi"

    fun queryTerms(component: GamebaseTerms?, callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
        if (callback == null) return Logger.w(TAG, "queryTerms : the callback is null.")
        if (component == null) return runOnUiThread { callback.onCallback(null, GamebaseError.newError(DOMAIN, 1)) }
        component.queryTerms { result, e -> callback.onCallback(result, e) }
    }

    fun showTerms(
        component: GamebaseTerms?,
        activity: Activity?,
        configuration: GamebaseTermsConfiguration?,
        callback: GamebaseDataCallback<GamebaseDataContainer>?
    ) {
        val error = when {
            component == null -> GamebaseError.newError(DOMAIN, 1)
            activity == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "'activity' is null.")
            else -> return component.showTermsView(activity, configuration, callback?.let { c -> GamebaseDataCallback { data, e -> c.onCallback(data, e) } })
        }
        runOnUiThread { callback?.onCallback(null, error) }
    }

    fun updateTerms(component: GamebaseTerms?, configuration: GamebaseUpdateTermsConfiguration?, callback: GamebaseCallback?) {
        val error = when {
            component == null -> GamebaseError.newError(DOMAIN, 1)
            configuration == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "'configuration' is null.")
            else -> return component.updateTerms(configuration.termsSeq, configuration.termsVersion, configuration.contents, callback)
        }
        runOnUiThread { callback?.onCallback(error) }
    }

    /** Whether the terms must be shown: the launching information's flag, until the user agrees. */
    fun isTermsUpdateRequired(component: GamebaseTerms?): Boolean = component?.isTermsUpdateRequired() ?: false
}
