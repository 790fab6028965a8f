package com.pridalio.android.gamebase

class SettingStaticWrapper {
    companion object {

        /**
         * 클라이언트 세팅 사용 여부를 설정합니다.
         *
         * @param enabled 사용 여부
         */
        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            // No initialization check, unlike the other wrappers. The client setting is reached
            // directly.
            GamebaseCoreProvider.getInstance().getClientSetting().setEnabled(enabled)
        }

        /**
         * 클라이언트 세팅 사용 여부를 확인합니다.
         *
         * @return 클라이언트 세팅 사용 여부
         */
        @JvmStatic
        fun isEnabled(): Boolean {
            return GamebaseCoreProvider.getInstance().getClientSetting().isEnabled()
        }

    }
}
