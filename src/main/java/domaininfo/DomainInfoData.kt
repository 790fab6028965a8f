package domaininfo

/**
 * A server domain the client connected to.
 */
class DomainInfoData(val domain: String?)
