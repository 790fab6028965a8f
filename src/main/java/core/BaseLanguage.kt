package core

/**
 * Base of the library's language holder.
 */
abstract class BaseLanguage
