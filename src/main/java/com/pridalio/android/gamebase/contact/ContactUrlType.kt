package com.pridalio.android.gamebase.contact

/**
 * The kinds of customer-service page the launching information names: the library's own
 * ([GAMEBASE]), the cloud's ([TOAST]) or the game's ([CUSTOM]); [NONE] when it names none and
 * [NOT_DEFINED] for a name that is none of these.
 */
enum class ContactUrlType {
    GAMEBASE,
    TOAST,
    CUSTOM,
    NONE,
    NOT_DEFINED
}
