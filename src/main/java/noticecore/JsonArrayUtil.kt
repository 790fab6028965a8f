package noticecore

import org.json.JSONArray

object JsonArrayUtil {
    /** The elements of [array] as numbers; throws when one is not a number. */
    fun toNumberList(array: JSONArray): List<Number> = (0 until array.length()).map { array.get(it) as Number }
}
