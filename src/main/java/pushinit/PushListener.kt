package pushinit

/**
 * A listener of push; the push part hands each event to the kinds it knows.
 */
interface PushListener
