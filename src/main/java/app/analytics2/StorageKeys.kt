/*
 * Gathers the string keys under which values are stored and read back, so every place that writes
 * or reads a given value uses one shared name.
 */
package app.analytics2

/**
 * Has no instance members. The keys live in the companion, are read as StorageKeys.DEVICE_KEY and,
 * being const, are inlined where used.
 */
class StorageKeys {
    companion object {

        const val DEVICE_KEY = "device_key"
        const val GUEST_UUID = "guest_uuid"
        const val AUTH_GAMEBASE_TOKEN = "auth_gamebase_token"
        const val AUTH_LAST_LOGGED_IN_USER_ID = "auth_last_logged_in_user_id"
        const val AUTH_LAST_LOGGED_IN_IDP = "auth_last_logged_in_idp"
        const val AUTH_LAST_LOGGED_IN_PROVIDER = "auth_last_logged_in_provider"
        const val AUTH_LAST_LOGGED_IN_THIRD_IDP_CODE = "auth_last_logged_in_third_idp_code"
        const val LAUNCHING_LAST_CHECKED_NOTICE_TIME = "launching_last_checked_notice_time"
        const val GAMEBASE_SUB_CODE = "gamebase_sub_code"
        /**
         * Unlike the others, this key is camelCase, and the two image notice keys below are
         * dotted. Keys must be used exactly as written.
         */
        const val AUTH_EXTRA_PARAMS = "authExtraParams"
        const val IMAGENOTICE_DISABLE_ID_LIST = "gamebase.imagenotice.disable.id.list"
        const val IMAGENOTICE_NEXT_SHOW_TIME_ID_LIST = "gamebase.imagenotice.next.show.time.id.list"
        const val TERMS_VERSION = "terms_version"
        const val TERMS_SEQUENCE = "terms_sequence"
        const val TERMS_UPDATE_PAYLOAD = "terms_update_payload"
        const val PURCHASE_INIT_SETTINGS = "purchase_init_settings"
        const val PURCHASE_INIT_ERROR_LOG = "purchase_init_error_log"
        const val INIT_FAILED_MAYBE_TERMINATED_SERVICE = "init_failed_maybe_terminated_service"
        const val INIT_LAST_USER_ZONE_TYPE = "init_last_user_zone_type"
        const val INTERNAL_REPORT_CONFIGURATION = "internal_report_configuration"
    }
}
