package domainevent

import com.pridalio.android.gamebase.base.GamebaseException
import domaininfo.DomainInfoData

/**
 * Hears that no server domain could be connected.
 */
interface DomainConnectListener {
    fun onAllDomainConnectFail(exception: GamebaseException, domainCount: Int)
}

/** Hears that the client moved to a fallback domain. */
interface DomainChangeListener {
    fun onFallbackDomainConnectSuccess(domainInfoData: DomainInfoData?)
}
