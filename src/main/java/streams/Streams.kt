package streams

import java.io.BufferedReader

/**
 * Reads the rest of the reader into one string, line breaks included.
 */
fun BufferedReader.readFully(): String = readText()
