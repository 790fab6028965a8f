/*
 * Shows image-notice pages one after another as popups over a full-screen overlay added to the
 * activity. showImageNotice decodes each page's path and click scheme and opens a numbered session
 * with ImageNoticeManager. It then keeps only the pages that filterPagesToShow returns and pushes
 * one popup view per page onto a stack. The close callback of each popup shows the next one. When
 * the stack is empty or the session is no longer open, the overlay is removed, and an empty stack
 * also closes the session. stop() acts on the most recently numbered session.
 */
package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util2.AppScope
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import com.pridalio.android.gamebase.imagenotice.util.filterPagesToShow
import com.pridalio.android.gamebase.imagenotice.util.migrateToNewFormat
import com.pridalio.android.gamebase.imagenotice.util.updateLocalNextTime
import com.pridalio.android.gamebase.imagenotice.view.ImageNoticePopupView
import com.pridalio.android.gamebase.imagenotice.view.ImageNoticeView
import kotlinx.coroutines.Dispatchers
import imagenotice.ImageNoticeManager
import java.net.URLDecoder
import java.util.EmptyStackException
import java.util.Stack

class PopupImageNoticeManager : ImageNoticeManager {
    private val imageNoticeType = ImageNoticeType.POPUP
    /**
     * Owned by this instance and shared by every session it starts; the top of the stack is the
     * next page to show.
     */
    private val popupViews = Stack<ImageNoticeView>()

    private fun showNextPopup(
        activity: Activity,
        sessionIndex: Long,
        layout: FrameLayout?
    ) {
        // Reached after the last popup closes. The session is closed with no error and the overlay
        // is removed.
        if (popupViews.isEmpty()) {
            ImageNoticeManager.closeSession(sessionIndex, null)
            removeLayout(activity, layout)
        } else {
            // A session already closed (stopped or timed out) shows no more pages: only the
            // overlay is removed.
            if (!ImageNoticeManager.isOpen(sessionIndex)) {
                removeLayout(activity, layout)
                return
            }
            try {
                // The catch handles a pop on an empty stack the same way as the empty branch
                // above.
                popupViews.pop()?.show()
            } catch (e: EmptyStackException) {
                // popupViews 가 더 이상 없을 경우 show 할 수 없음
                ImageNoticeManager.closeSession(sessionIndex, null)
                removeLayout(activity, layout)
            }
        }
    }

    private fun removeLayout(activity: Activity, layout: FrameLayout?) {
        /**
         * isFinishing일 때 예외 처리
         */
        if (activity.isFinishing) {
            return
        }
        // A layout with no parent is not attached, so there is nothing to remove.
        val parent = layout?.parent as ViewGroup?
        if (null != layout && null != parent) {
            try {
                parent.removeView(layout)
            } catch (ignore: Exception) {
            }
        }
    }

    private fun pushPopupViews(
        activity: Activity,
        configuration: ImageNoticeConfiguration,
        sessionIndex: Long,
        footerHeight: Int,
        nextPopupTimeMillis: Long?,
        pageList: List<ImageNoticeInfo.PageInfo>
    ) {
        // One overlay per session. Every popup callback below captures this same layout and
        // session index.
        val layout = FrameLayout(activity)

        // 스택에서 꺼낼 때 첫 페이지가 먼저 나오도록 역순으로 쌓음
        pageList.reversed().forEach {
            val popupView = ImageNoticePopupView(
                activity,
                sessionIndex,
                it,
                footerHeight,
                nextPopupTimeMillis
            ) {
                showNextPopup(activity, sessionIndex, layout)
            }

            popupViews.push(popupView)
        }

        // The overlay is attached in a coroutine on the main dispatcher, not inline in this call.
        AppScope.launchNamed(
            "ImageNoticeHelper.showRestImageNotices", Dispatchers.Main
        ) {
            layout.setBackgroundColor(configuration.backgroundColor)
            activity.addContentView(
                layout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }

        // Shows the first page right away; each later page is shown by the callback of the
        // previous popup.
        showNextPopup(activity, sessionIndex, layout)
    }

    override fun showImageNotice(
        activity: Activity,
        imageNoticeConfiguration: ImageNoticeConfiguration?,
        imageNoticeInfo: ImageNoticeInfo,
        closeCallback: GamebaseCallback,
        eventCallback: GamebaseDataCallback<String>
    ) {
        Logger.v("ImageNoticeHelper", "showImageNotice() - popup")

        val pageList = imageNoticeInfo.pageList
        // With no pages, no session number is taken; the close callback runs at once with null.
        if (pageList == null || pageList.size < 1) {
            Logger.v("ImageNoticeHelper", "imageNoticeInfo.pageList.isNullOrEmpty()")
            closeCallback.onCallback(null)
            return
        }

        with(ImageNoticeManager) {
            // Each call gets a new index. stop() reads the counter's current value, so it targets
            // the session numbered most recently.
            val currentSessionIndex = counter.incrementAndGet()
            register(currentSessionIndex, closeCallback, eventCallback)

            val configuration = configurationFor(
                currentSessionIndex,
                imageNoticeConfiguration,
            )

            pageList.forEach {
                // The path is joined to the address before decoding. For example, "base/" +
                // "a%2Bb+c.png" becomes "base/a+b c.png", because URLDecoder turns "+" into a
                // space. If decoding throws, the relative path is kept undecoded.
                it.path = try {
                    URLDecoder.decode(imageNoticeInfo.address + it.path, "utf-8")
                } catch (e: Exception) {
                    it.path
                }

                // If decoding throws, the click scheme becomes an empty string.
                it.clickScheme = try {
                    URLDecoder.decode(it.clickScheme, "utf-8")
                } catch (e: Exception) {
                    ""
                }
            }

            migrateToNewFormat()
            val newImageNoticeIds = pageList.map { it.imageNoticeId }
            // Called with the ids of every received page, not only the pages that are shown, and
            // before filtering, so filterPagesToShow runs after this update.
            updateLocalNextTime(imageNoticeType, newImageNoticeIds)
            val pageListToShow = filterPagesToShow(imageNoticeType, pageList)

            // If every page is filtered out, the session closes without an error and no overlay or
            // popup is created.
            if (pageListToShow.isEmpty()) {
                Logger.v("ImageNoticeHelper", "pageListToShow.isEmpty()")
                closeSession(currentSessionIndex, null)
                return
            }

            pushPopupViews(
                activity,
                configuration,
                currentSessionIndex,
                imageNoticeInfo.footerHeight,
                imageNoticeInfo.nextPopupTimeMillis,
                pageListToShow
            )
        }
    }

    override fun stop(e: GamebaseException?) {
        with(ImageNoticeManager) {
            val sessionIndex = counter.get()
            // reset() is skipped when findView returns null for this index; the session is closed
            // with the given error either way.
            findView(sessionIndex)?.reset()
            closeSession(sessionIndex, e)
        }
    }
}
