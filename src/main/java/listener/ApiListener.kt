package listener

/**
 * A listener of a part's API results; the part hands each result to the kinds it knows.
 */
interface ApiListener
