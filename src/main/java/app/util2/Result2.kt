/*
 * Holds either a Failure or a Success value; out variance plus Nothing lets a Failure<F> stand as
 * a Result2<F, S> for any S, and the reverse for Success.
 */
package app.util2

sealed class Result2<out F, out S> {
    data class Failure<out F>(val value: F) : Result2<F, Nothing>() {
        companion object {
            fun <F> failure(o: F): Result2<F, Nothing> {
                return Failure(o)
            }
        }
    }

    data class Success<out S>(val value: S) : Result2<Nothing, S>() {
        companion object {
            fun <S> success(o: S): Result2<Nothing, S> {
                return Success(o)
            }
        }
    }

    /**
     * These are the same factories as the nested companions, callable directly as Result2.failure
     * and Result2.success.
     */
    companion object {
        fun <F> failure(o: F): Result2<F, Nothing> {
            return Failure(o)
        }

        fun <S> success(o: S): Result2<Nothing, S> {
            return Success(o)
        }
    }
}
