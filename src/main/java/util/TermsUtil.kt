package util

import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import java.net.URLDecoder

/** The text of a URL's query value. */
fun decode(value: String): String = URLDecoder.decode(value, "utf-8")

/** The error of a request that ended with neither an answer nor an error. */
fun defaultError(): GamebaseException =
    GamebaseError.newErrorWithAppendMessage(GamebaseWebSocket::class.java.canonicalName, 999, "The response is null.")
