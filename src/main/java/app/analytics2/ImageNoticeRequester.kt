/*
 * Fetches image notice information over the web socket and, when the reply describes a notice,
 * shows it through a popup or rolling manager. requestImageNoticeInfo wraps the caller's callbacks
 * in an ImageNoticeCallback. onImageNoticeResponse reduces the socket reply to either an
 * ImageNoticeInfo or an error. ImageNoticeCallback then either finishes at once or hands display
 * to a manager. That manager is stored in the requester's imageNoticeManager, the state stop()
 * relies on, so stop() has an effect only after a notice of a known type has been shown.
 */
package app.analytics2

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.PopupImageNoticeManager
import com.pridalio.android.gamebase.imagenotice.RollingImageNoticeManager
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import imagenotice.ImageNoticeManager
import errors.ResponseErrorFactory
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import requests.ImageNoticeRequest
import util.ErrorChecker

/**
 * Image Notice 를 요청하기 위한 기능 제공 클래스입니다.
 * Image Notice 를 표시하는 코드는 포함하지 않습니다. Image Notice 표시는 ImageNoticeManager 를 사용합니다.
 */
class ImageNoticeRequester(
    private val mWebSocket: GamebaseWebSocket
) {
    /**
     * Set by ImageNoticeCallback when a POPUP or ROLLING notice is shown, and overwritten by each
     * later one. It is null until then, and in that case stop() does nothing.
     */
    private var imageNoticeManager: ImageNoticeManager? = null

    fun stop() {
        imageNoticeManager?.stop(null)
    }

    fun requestImageNoticeInfo(activity: Activity,
                               configuration: ImageNoticeConfiguration?,
                               callback: GamebaseCallback?,
                               eventCallback: GamebaseDataCallback<String>?) {
        Logger.d(LOG_TAG, "requestImageNoticeInfo()")
        // Nothing is returned here. The outcome reaches the caller's callback later: at once on an
        // error or empty result, or, for a shown notice, through the close callback given to the
        // manager.
        requestImageNoticeInfoInternal(ImageNoticeCallback(callback, this, activity, configuration, eventCallback))
    }

    private fun requestImageNoticeInfoInternal(callback: GamebaseDataCallback<ImageNoticeInfo>) {
        Logger.d(LOG_TAG, "requestImageNoticeInfoInternal()")
        val responseCallback = ResponseCallback { request: Request, response: ApiResponse?, error: GamebaseException? ->
            onImageNoticeResponse(
                callback,
                request,
                response,
                error
            )
        }
        mWebSocket.request(ImageNoticeRequest(), responseCallback)
    }

    private fun onImageNoticeResponse(
        dataCallback: GamebaseDataCallback<ImageNoticeInfo>,
        request: Request,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // The parameter is shadowed by a var so that a null or failed response can replace it with
        // a new error. A transport error that is already set is passed on unchanged, and info
        // stays null.
        var error = error
        var info: ImageNoticeInfo? = null
        if (error == null) {
            if (response == null) {
                val errorMessage = "response is null"
                Logger.w(LOG_TAG, "Request getImageNotices failed (response:null)")
                error = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseImageNotice", 8999, errorMessage)
            } else if (response.isSuccessful) {
                Logger.v(LOG_TAG, "Request getImageNotices successful.")
                // On success error stays null, and info is whatever ValueObject parses from the
                // body; ImageNoticeCallback checks it for null.
                info = ValueObject.fromJson(response.body, ImageNoticeInfo::class.java)
            } else {
                Logger.w(LOG_TAG, "Request getImageNotices failed (" + response.errorMessage() + ")")
                error = ResponseErrorFactory.create(response, "com.pridalio.android.gamebase.GamebaseImageNotice", "getImageNotices")
            }
        }
        dataCallback.onCallback(info, error)
    }

    private class ImageNoticeCallback constructor(
        private val callback: GamebaseCallback?,
        private val requester: ImageNoticeRequester,
        private val activity: Activity,
        private val configuration: ImageNoticeConfiguration?,
        private val dataCallback: GamebaseDataCallback<String>?) :
        GamebaseDataCallback<ImageNoticeInfo> {
        /**
         * Image Notice 정보 요청에 대한 서버 응답을 처리합니다.
         *
         * @param imageNoticeInfo Image Notice 정보
         * @param error 에러 정보
         */
        override fun onCallback(imageNoticeInfo: ImageNoticeInfo?, error: GamebaseException?) {
            // An error ends the request with that error. A missing info object, or one with
            // hasImageNotice false, ends it with a null error and shows nothing.
            if (ErrorChecker.isError(error)) {
                Logger.w(LOG_TAG, "requestImageNoticeInfo failed : $error")
                callback?.onCallback(error)
                return
            }
            if (null == imageNoticeInfo) {
                callback?.onCallback(null)
                return
            }

            Logger.v(LOG_TAG, "imageNoticeInfo : $imageNoticeInfo")
            if (!imageNoticeInfo.hasImageNotice) {
                callback?.onCallback(null)
                return
            }

            // On the shown path the caller's callback is not called here. Both wrappers are handed
            // to the manager, so callback is reached only through notifyClose and dataCallback
            // only through notifyEvent.
            val internalCloseCallback = GamebaseCallback { exception: GamebaseException? ->
                notifyClose(exception)
            }
            val internalEventCallback = GamebaseDataCallback<String> { eventName: String?, exception: GamebaseException? ->
                notifyEvent(eventName, exception)
            }
            val type: String? = imageNoticeInfo.type
            // Type matching is exact and case-sensitive. "popup", for example, falls through to
            // the else branch and fails with error 8003 without creating a manager.
            if ("POPUP" == type) {
                requester.imageNoticeManager = PopupImageNoticeManager()
                requester.imageNoticeManager?.showImageNotice(activity, configuration, imageNoticeInfo, internalCloseCallback, internalEventCallback)
            } else if ("ROLLING" == type) {
                requester.imageNoticeManager = RollingImageNoticeManager()
                requester.imageNoticeManager?.showImageNotice(activity, configuration, imageNoticeInfo, internalCloseCallback, internalEventCallback)
            } else {
                Logger.w(
                    LOG_TAG,
                    "type " + imageNoticeInfo.type + " is not one of ROLLING or POPUP"
                )
                callback?.onCallback(GamebaseError.newError("com.pridalio.android.gamebase.GamebaseImageNotice", 8003))
            }
        }

        /**
         * Image notice 가 닫혔을 때를 알립니다.
         *
         * @param error Error 정보
         */
        private fun notifyClose(error: GamebaseException?) {
            Logger.d(LOG_TAG, "requestImageNoticeInfo.onClose()")
            callback?.onCallback(error)
        }

        /**
         * Image notice 의 상태를 알립니다.
         *
         * @param eventName Image Notice 이벤트 명
         * @param error Error 정보
         */
        private fun notifyEvent(eventName: String?, error: GamebaseException?) {
            Logger.d(LOG_TAG, "requestImageNoticeInfo.onEvent($eventName)")
            dataCallback?.onCallback(eventName, error)
        }
    }

    companion object {
        private const val LOG_TAG = "GamebaseImageNotice"
    }
}
