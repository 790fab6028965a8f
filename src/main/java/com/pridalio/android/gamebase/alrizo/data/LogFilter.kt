package com.pridalio.android.gamebase.alrizo.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Logger 를 필터링 하기 위한 정보를 가진다.
 *
 * @property name 필터 이름
 */
data class LogFilter(val name: String): ValueObject()
