package util

import com.pridalio.android.gamebase.base.GamebaseException
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Tells what an operation's error means: none (success), a user's cancel, or a failure.
 */
object ErrorChecker {
    // The codes the library gives an operation that the user cancelled.
    private val canceledCodes = setOf(3001)

    @JvmStatic
    fun isSuccess(exception: GamebaseException?): Boolean = exception == null || exception.code == 0

    @JvmStatic
    @OptIn(ExperimentalContracts::class)
    fun isError(exception: GamebaseException?): Boolean {
        contract { returns(true) implies (exception != null) }
        return !isSuccess(exception)
    }

    @JvmStatic
    fun isCanceled(exception: GamebaseException?): Boolean = exception != null && exception.code in canceledCodes

    /** True when the error, or one of its causes, was thrown by code outside the library. */
    @JvmStatic
    fun isExternalLibraryError(exception: GamebaseException?): Boolean =
        generateSequence(exception?.cause) { it.cause }.any { it !is GamebaseException }
}
