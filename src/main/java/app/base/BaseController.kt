package app.base

/**
 * The base of the library's controllers (such as analytics), which the start creates and hands
 * what they listen to.
 */
abstract class BaseController
