/*
 * Shows a rolling image notice over an activity and tracks it as a numbered session in
 * ImageNoticeManager, with the close and event callbacks registered under that session. Each
 * page's click scheme is URL-decoded first. A notice with no rolling id ends its session with
 * error 8003. Otherwise the stored next-show times are pruned to this id, and a still-hidden id
 * ends the session with no error. When the notice is shown, a full-screen background frame is
 * added and an ImageNoticeRollingView is shown; closing that view removes the frame and ends the
 * session.
 */
package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import com.pridalio.android.gamebase.imagenotice.util.shouldShowId
import com.pridalio.android.gamebase.imagenotice.util.updateLocalNextTime
import com.pridalio.android.gamebase.imagenotice.view.ImageNoticeRollingView
import kotlinx.coroutines.Dispatchers
import imagenotice.ImageNoticeManager
import app.util2.AppScope
import java.net.URLDecoder

class RollingImageNoticeManager : ImageNoticeManager {
    private val noticeType = ImageNoticeType.ROLLING

    companion object {
        private const val TAG = "RollingImageNoticeManager"
    }

    override fun showImageNotice(
        activity: Activity, 
        configuration: ImageNoticeConfiguration?,
        imageNoticeInfo: ImageNoticeInfo,
        closeCallback: GamebaseCallback,
        eventCallback: GamebaseDataCallback<String>
    ) {
        Logger.v(TAG, "showNotice() - Rolling")

        // The incremented counter value is this call's session id, and stop later reads the same
        // counter, so stop acts only on the most recently started session.
        val sessionIndex = ImageNoticeManager.counter.incrementAndGet()
        ImageNoticeManager.register(sessionIndex, closeCallback, eventCallback)
        val adjustedConfig = ImageNoticeManager.configurationFor(sessionIndex, configuration)
        val activePages = imageNoticeInfo.pageList

        // clickScheme 디코딩
        for (page in activePages) {
            // A scheme that fails to decode, such as one with a malformed percent escape, becomes
            // an empty string instead of aborting the whole notice.
            page.clickScheme = try {
                URLDecoder.decode(page.clickScheme, "utf-8")
            } catch (e: Exception) {
                ""
            }
        }

        val rollingId = imageNoticeInfo.rollingImageNoticeId
        if (rollingId == null) {
            val e = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.imagenotice.RollingImageNoticeManager",
                8003,
                "rollingImageNoticeId should not be null."
            )
            ImageNoticeManager.closeSession(sessionIndex, e)
            return
        }

        // 서버에서 받은 rolling ID 기준으로 로컬 다음 노출 시간 데이터 갱신
        updateLocalNextTime(noticeType, listOf(rollingId))

        // shouldShowId returns true when no hide time is stored for the id or the current time has
        // reached it.
        if (!shouldShowId(noticeType, rollingId)) {
            // 차단된 경우 조용히 종료 (에러 아님)
            ImageNoticeManager.closeSession(sessionIndex, null)
            return
        }

        showRollingImageNotices(activity, adjustedConfig, sessionIndex, imageNoticeInfo)
    }

    override fun stop(e: GamebaseException?) {
        // 현재 활성 세션의 View 정리
        val currentId = ImageNoticeManager.counter.get()
        
        // The view is reset only when one is registered for that session id; the session is closed
        // either way.
        ImageNoticeManager.findView(currentId)?.reset()
        
        // 세션 종료
        ImageNoticeManager.closeSession(currentId, e)
    }

    /**
     * Rolling 이미지 공지 표시
     */
    private fun showRollingImageNotices(
        activity: Activity,
        configuration: ImageNoticeConfiguration,
        sessionIndex: Long, imageNoticeInfo: ImageNoticeInfo
    ) {
        val parentView = FrameLayout(activity)

        // This lambda runs when the view closes: it removes the background frame first, then ends
        // the session with no error.
        val rollingImageNoticeView = ImageNoticeRollingView(activity, sessionIndex, imageNoticeInfo) {
            removeBackground(activity, parentView)
            ImageNoticeManager.closeSession(sessionIndex, null)
        }

        // The background is set and attached inside a coroutine on Dispatchers.Main, since Android
        // views must be added on the UI thread.
        AppScope.launchNamed("RollingImageNoticeHelper.showRollingImageNotices", Dispatchers.Main) {
            parentView.setBackgroundColor(configuration.backgroundColor)
            activity.addContentView(
                parentView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        rollingImageNoticeView.show()
    }

    private fun removeBackground(activity: Activity, parentView: FrameLayout?) {
        // A finishing activity is left alone, and its frame is not removed.
        if (activity.isFinishing) {
            return
        }
        // A frame that is already detached is only logged, so a repeated close does not try to
        // remove it again.
        if (parentView != null && !parentView.isAttachedToWindow) {
            Logger.d(TAG, "background is already removed")
            return
        }
        (parentView?.parent as ViewGroup?)?.apply {
            if (parentView == null) {
                return
            }
            try {
                // Any exception from removeView is swallowed, so the close path never throws here.
                removeView(parentView)
            } catch (ignored: Exception) {
            }
        }
    }
}
