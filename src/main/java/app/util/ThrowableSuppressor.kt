/*
 * Attaches one throwable to another as suppressed by calling addSuppressed through reflection.
 * Where the runtime has no such method, it does nothing. The method handles are looked up once,
 * when SuppressionMethods is first used. newRandom returns a StoredRandom, and both calls are open
 * for subclasses.
 */
package app.util

import random.StoredRandom
import java.lang.reflect.Method
import kotlin.random.Random

internal open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // An exception thrown by the invoked method comes back wrapped by Method.invoke and is not
        // caught here.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newRandom(): Random {
        return StoredRandom()
    }

    // Reflective handles to Throwable's suppression methods; null where the runtime lacks them.
    private object SuppressionMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val candidates = Throwable::class.java.methods
            addSuppressedMethod = candidates.firstOrNull { method ->
                method.name == "addSuppressed" &&
                    method.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = candidates.firstOrNull { method ->
                method.name == "getSuppressed"
            }
        }
    }
}
