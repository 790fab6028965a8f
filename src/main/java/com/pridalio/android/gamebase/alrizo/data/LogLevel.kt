package com.pridalio.android.gamebase.alrizo.data

import com.pridalio.android.gamebase.base.ValueObject
import v3.c_2

/**
 * [c_2]를 [LogLevel]로 변환합니다.
 */
fun c_2.toGbLogLevel(): LogLevel {
    // Creates a new LogLevel on each call; data class equality still makes two conversions of the
    // same severity compare equal.
    return LogLevel(this.name(), this.priority)
}

/**
 * 로그 레벨 정의
 *
 * @property name 레벨 명
 * @property priority 순서
 */
data class LogLevel(val name: String, val priority: Int): ValueObject() {
    override fun toString(): String {
        return toJsonString()
    }
}
