package platform

import app.util.ThrowableSuppressor

/**
 * The random factory used where no newer platform source applies: [ThrowableSuppressor.newRandom].
 */
internal open class DefaultRandomFactory : ThrowableSuppressor()
