/*
 * Null-tolerant string helpers, exposed as static methods for Java callers, covering
 * capitalization, stack-trace text, list joining and null checks.
 */
package app.util2

import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.util.Locale

class TextUtils {
    companion object {

        @JvmStatic
        fun capitalizeFirst(text: String?): String {
            return when {
                text == null -> ""
                // Only a lowercase first character changes, so "abc" becomes "Abc", while "" and
                // "1a" come back unchanged.
                text.isNotEmpty() && text[0].isLowerCase() -> {
                    text.substring(0, 1).uppercase(Locale.ROOT) + text.substring(1)
                }
                else -> text
            }
        }

        @JvmStatic
        fun stackTraceString(e: Throwable?): String {
            if (e == null) {
                return "";
            }

            // 원인 중에 UnknownHostException 이 있으면 스택 트레이스 대신 빈 문자열을 반환함
            var ex: Throwable? = e
            // Walks the whole cause chain, so an UnknownHostException wrapped at any depth
            // suppresses the trace.
            while (ex != null) {
                if (ex is UnknownHostException) {
                    return ""
                }
                ex = ex.cause
            }

            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            pw.flush()
            return sw.toString()
        }

        @JvmStatic
        fun <T> joinList(list: List<T>?): String? {
            // A null list gives null; [1, 2] becomes "[1, 2]" with the default ", " separator.
            return list?.joinToString(prefix = "[", postfix = "]")
        }

        @JvmStatic
        fun isNullOrBlank(text: String?): Boolean {
            // Blank also covers whitespace-only text, so "  " is true here but false for
            // isNullOrEmpty.
            return text == null || text.isBlank()
        }

        @JvmStatic
        fun isNullOrEmpty(text: String?): Boolean {
            return text == null || text.isEmpty()
        }
    }
}
