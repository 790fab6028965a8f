/*
 * Provides a map lookup with a fallback, plus a guard that runs a block only when the context's
 * package name is not in a fixed list.
 */
package app.util2

import android.content.Context

fun <K, V> Map<K, V>.mapValueOrDefault(key: K, defaultVal: V): V {
    return when {
        // A key that is present but mapped to null also returns defaultVal.
        this.containsKey(key) -> this[key] ?: defaultVal
        else -> defaultVal
    }
}

/**
 * testApp 이 아닐 경우에만 block 을 실행한다.
 */
fun runIfNotTestApp(context: Context, block: () -> Unit) {
    val testAppList = listOf(
        "com.pridalio.android.gamebase.base.test",
        "com.pridalio.android.gamebase.test",
        "com.pridalio.tapdev.test",
        "com.pridalio.gbhandev.test",
    )

    // Any Exception thrown by the check or by the block is swallowed.
    try {
        if (context.packageName !in testAppList) {
            block.invoke()
        }
    }
    catch (e: Exception) {
    }
}
