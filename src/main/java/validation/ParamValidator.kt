package validation

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Argument checks that answer the error (code 3, naming the argument) instead of throwing.
 */
object ParamValidator {
    @JvmStatic
    fun validateNotNull(value: Any?, name: String): GamebaseException? =
        if (value == null) GamebaseError.newErrorWithAppendMessage(ParamValidator::class.java.name, 3, "'$name' is null.") else null
}
