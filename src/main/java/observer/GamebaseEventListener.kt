package observer

/**
 * Hears the changes a part of the library tells, such as a new store code.
 */
interface GamebaseEventListener {
    fun <T> onUpdate(data: T)
}
