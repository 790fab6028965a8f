package com.pridalio.android.gamebase.webview

/**
 * 뒤로 가기 버튼 동작 유형
 */
enum class BackPressAction(
    private val value: Int
) {

    /**
     * 뒤로 가기 버튼이 눌려도 아무 동작도 하지 않습니다.
     */
    IGNORE(0),

    /**
     * goBack가 가능한 상태에서는 goBack를 호출하고, 그렇지 않은 경우 팝업을 닫습니다.
     */
    GO_BACK_OR_CLOSE(1),

    /**
     * goBack 가능 여부와 상관없이 팝업을 닫습니다.
     */
    ALWAYS_CLOSE(2);

    /**
     * Returns the code set per entry; it currently equals ordinal but isn't derived from it.
     */
    fun getValue(): Int {
        return value
    }
}
