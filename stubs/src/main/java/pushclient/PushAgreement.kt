// Stand-in for the maker's push SDK (the user's agreement, which its token info also carries
// under push.NhnPushAgreement's name); written from the calls in PushAdapter and
// PushConverters.
package pushclient

/**
 * What the user agreed to receive: push, ads, ads at night.
 */
class PushAgreement private constructor(val pushEnabled: Boolean, val adAgreement: Boolean, val adAgreementNight: Boolean) {
    class Builder internal constructor(private val pushEnabled: Boolean) {
        private var adAgreement = false
        private var adAgreementNight = false

        fun setAdAgreement(agree: Boolean) = apply { adAgreement = agree }

        fun setAdAgreementNight(agree: Boolean) = apply { adAgreementNight = agree }

        fun build() = PushAgreement(pushEnabled, adAgreement, adAgreementNight)
    }

    companion object {
        @JvmStatic
        fun newBuilder(pushEnabled: Boolean) = Builder(pushEnabled)
    }
}
