package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.log.Logger

class LanguageStaticWrapper {
    companion object {
        private const val TAG = "GamebaseCoreLanguageStaticWrapper"

        /**
         * `Gamebase` 모듈에 의하여 관찰된 언어 문자열(ISO 639-1).
         *
         * @return 언어코드 문자열. Gamebase 가 초기화되지 않았으면 null.
         */
        @JvmStatic
        fun getDisplayLanguageCode(): String? {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.")
                return null
            }
            // Returns null before initialization, otherwise the language module's current code.
            return GamebaseCoreProvider.getInstance().getLanguage().displayLanguageCode
        }

        /**
         * `Gamebase` 모듈에서 인식하는 유저의 언어코드(ISO 639-1)를 설정한다.
         *
         * @param displayLanguageCode 언어코드 문자열. null 이면 설정하지 않는다.
         */
        @JvmStatic
        fun setDisplayLanguageCode(displayLanguageCode: String?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.")
                return
            }
            // Null is ignored with a warning, so the stored code cannot be cleared back to null.
            if (displayLanguageCode != null) {
                GamebaseCoreProvider.getInstance().getLanguage().displayLanguageCode = displayLanguageCode
            } else {
                Logger.w(TAG, "setDisplayLanguageCode() : displayLanguageCode should not be null.")
            }
        }
    }
}
