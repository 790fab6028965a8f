/*
 * Checks the purchase wrappers against two sources that have to agree. One is GameServer's
 * products, each mapping a Gamebase product id to a market item id with an active flag. The other
 * is the store items PurchaseAdapter sells by item sequence. setUp gives launching an IAP app key,
 * fills both sides so that each mismatch case exists once, and starts Gamebase without logging in.
 * buy marks a market item as paid before asking for its receipt. Completed purchases show up on
 * the server as the logged-in user's payments, and the stability report is read for entries
 * carrying the IAP app key.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.purchase.toastiap.PurchaseAdapter
import com.pridalio.android.gamebase.purchase.toastiap.PurchaseAdapter.Companion.CONSUMABLE
import com.pridalio.android.gamebase.purchase.toastiap.PurchaseAdapter.Companion.SUBSCRIPTION
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.resetGamebase
import testutil.stopGamebase
import testutil.startGamebase

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val server = GameServer()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // tcProduct.iap.appKey holds the IAP app key; the test that removes it expects every call
        // to fail.
        server.launching.put("tcProduct", JSONObject().put("iap", JSONObject().put("appKey", "iap-app-key")))
        server.products.addAll(listOf(
            GameServer.Product("gem", "market.gem", "Gem"),
            GameServer.Product("pass", "market.pass", "Season pass"),
            GameServer.Product("old", "market.old", "Old pack", isActive = false),
            GameServer.Product("ghost", "market.ghost", "Not in the store")
        ))
        // clear and sell are called on the class itself, so its items outlive a test and are
        // cleared before each test sells its own.
        PurchaseAdapter.clear()
        PurchaseAdapter.sell(PurchasableItem(1, "market.gem", 1.99, CONSUMABLE))
        PurchaseAdapter.sell(PurchasableItem(2, "market.pass", 9.99, SUBSCRIPTION))
        PurchaseAdapter.sell(PurchasableItem(3, "market.old", 0.99, CONSUMABLE))
        // The game server has no product for this one.
        PurchaseAdapter.sell(PurchasableItem(4, "market.extra", 0.49, CONSUMABLE))
        activity = startGamebase(server)
    }

    @After
    fun tearDown() = stopGamebase(server)

    private fun login(): AuthToken = loginAsGuest(activity)

    /**
     * Turns a callback-style wrapper call into a blocking Delivered result holding its data and
     * error.
     */
    private fun <T> call(request: (GamebaseDataCallback<T>) -> Unit) =
        Delivered<T>().also { result -> request { data, error -> result.set(data, error) } }.await()

    // Buys the item of the sequence, set up as paid for, as the game does with its item sequence.
    private fun buy(itemSeq: Long, marketItemId: String): PurchasableReceipt {
        // Without setBought the receipt request fails with 4999, as the unpaid case shows.
        PurchaseAdapter.setBought(marketItemId)
        return call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceipt(activity, itemSeq, it) }.data!!
    }

    private fun payments(token: AuthToken) = server.users[token.userId]!!.payments

    @Test
    fun requestItemsJoinsTheServersValidProductsWithTheStoresItems() {
        login()
        val items = call<List<PurchasableItem>> { PurchaseStaticWrapper.requestItems(activity, it) }.data!!

        // "ghost" is not in the store, "old" is not valid, "market.extra" is no product of the game.
        assertEquals(listOf("gem" to "Gem", "pass" to "Season pass"), items.map { it.gamebaseProductId to it.itemName })
        // Prices come from the store items, not from the server products.
        assertEquals(listOf(1.99, 9.99), items.map { it.price })
    }

    @Test
    fun requestUnconsumedItemsAlsoListsTheInvalidProductsAsInactive() {
        login()
        val items = call<List<PurchasableItem>> { PurchaseStaticWrapper.requestUnconsumedItems(activity, it) }.data!!

        // Unlike requestItems, this lists the inactive "old" product with isActive false; "ghost"
        // and "market.extra" are still left out.
        assertEquals(listOf("gem" to true, "pass" to true, "old" to false), items.map { it.gamebaseProductId to it.isActive })
    }

    @Test
    fun requestReceiptFailsUnpaidAndGivesTheReceiptOfAPaidPurchaseWhoseCompletionIsSent() {
        val token = login()
        val unpaid = call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceipt(activity, 1, it) }
        assertNull(unpaid.data)
        // With nothing bought the store side refuses, so the error's domain is PurchaseAdapter and
        // its code 4999.
        assertEquals(PurchaseAdapter::class.java.name to 4999, unpaid.error!!.domain to unpaid.error!!.code)

        val receipt = buy(1, "market.gem")
        assertEquals(listOf("market.gem", CONSUMABLE), listOf(receipt.marketItemId, receipt.purchaseType))
        // The completion reaches the server asynchronously, so the test waits for the payment
        // before comparing its paymentSeq.
        idleMainUntil { payments(token).isNotEmpty() }
        assertEquals(listOf(receipt.paymentSeq), payments(token))
    }

    @Test
    fun requestReceiptWithExtraBuysTheProductAndTheReportHearsEachResultWithTheExtra() {
        val token = login()
        // Entries are picked out by their GBTCIapAppKey and reduced to pairs of payload and
        // payment sequence.
        val reported = {
            ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!.entries
                .filter { it.fields["GBTCIapAppKey"] == "iap-app-key" }.map { it.fields["GBPurchasePayload"] to it.fields["GBPaymentSeq"] }
        }
        val reportedBefore = reported().size
        val unpaid = call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptWithExtra(activity, "gem", "extra-1", it) }
        assertEquals(4999, unpaid.error!!.code)

        PurchaseAdapter.setBought("market.gem")
        val receipt = call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptByProductId(activity, "gem", it) }.data!!
        assertEquals("gem" to "market.gem", receipt.gamebaseProductId to receipt.marketItemId)
        idleMainUntil { reported().size == reportedBefore + 2 && payments(token).isNotEmpty() }
        // The failed request with extra logs its payload without a payment, and the later purchase
        // logs its paymentSeq without a payload.
        assertEquals(listOf("extra-1" to null, null to receipt.paymentSeq), reported().drop(reportedBefore))
    }

    @Test
    fun requestReceiptsGivesTheUnconsumedReceiptsWithTheServersProductIds() {
        login()
        val gem = buy(1, "market.gem")
        buy(2, "market.pass")
        // A receipt bought by item sequence carries no Gamebase product id. The list fills that id
        // in from the server, and it holds only the consumable gem, not the pass subscription.
        assertNull(gem.gamebaseProductId)

        val receipts = call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceipts(activity, null, it) }.data!!
        assertEquals(listOf(gem.paymentSeq to "gem"), receipts.map { it.paymentSeq to it.gamebaseProductId })
    }

    @Test
    fun requestReceiptsByConfigurationGivesTheActiveSubscriptionsWithTheServersProductIds() {
        login()
        buy(1, "market.gem")
        val pass = buy(2, "market.pass")

        val receipts = call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceiptsByConfiguration(activity, null, it) }.data!!
        // Only the pass subscription comes back here, mapped to its Gamebase product id.
        assertEquals(listOf(pass.paymentSeq to "pass"), receipts.map { it.paymentSeq to it.gamebaseProductId })
    }

    @Test
    fun requestSubscriptionStatusesGivesTheStoresSubscriptionsWithTheServersProductIds() {
        login()
        buy(2, "market.pass")

        val statuses = call<List<PurchasableSubscriptionStatus>> { PurchaseStaticWrapper.requestSubscriptionStatuses(activity, null, it) }.data!!
        assertEquals(listOf("market.pass" to "pass"), statuses.map { it.marketItemId to it.gamebaseProductId })
    }

    @Test
    fun retryTransactionSendsTheCompletionOfEachUnconsumedPurchaseAgain() {
        val token = login()
        val gem = buy(1, "market.gem")
        idleMainUntil { payments(token).size == 1 }

        val retried = call<PurchasableRetryTransactionResult> { PurchaseStaticWrapper.retryTransaction(activity, it) }
        assertNull(retried.error)
        idleMainUntil { payments(token).size == 2 }
        // The same paymentSeq is completed twice: once by the purchase and once by the retry.
        assertEquals(listOf(gem.paymentSeq, gem.paymentSeq), payments(token))
    }

    // The error code each purchase call answers with.
    private fun answers(activity: Activity?): List<Int?> = listOf(
        call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceipt(activity, 1, it) },
        call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptByProductId(activity, "gem", it) },
        call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptWithExtra(activity, "gem", "extra", it) },
        call<List<PurchasableItem>> { PurchaseStaticWrapper.requestItems(activity, it) },
        call<List<PurchasableItem>> { PurchaseStaticWrapper.requestUnconsumedItems(activity, it) },
        call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceipts(activity, null, it) },
        call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceiptsByConfiguration(activity, null, it) },
        call<PurchasableRetryTransactionResult> { PurchaseStaticWrapper.retryTransaction(activity, it) },
        call<List<PurchasableSubscriptionStatus>> { PurchaseStaticWrapper.requestSubscriptionStatuses(activity, null, it) }
    ).map { it.error?.code }

    @Test
    fun aCallNeedsTheStartThePurchaseAppKeyAnActivityAndALogin() {
        // setUp starts without logging in, so all nine calls answer 2 with an activity. With a
        // null activity they answer 3 instead, so the activity is checked ahead of the login.
        assertEquals(List(9) { 2 }, answers(activity))
        assertEquals(List(9) { 3 }, answers(null))

        resetGamebase()
        // After resetGamebase nothing is started, and all nine calls answer 1.
        assertEquals(List(9) { 1 }, answers(activity))

        // Started again without tcProduct and logged in, every call answers 4001.
        server.launching.remove("tcProduct")
        activity = startGamebase(server)
        login()
        assertEquals(List(9) { 4001 }, answers(activity))
    }

    @Test
    fun aProductTheServerOrTheStoreDoesNotKnowIsNotBought() {
        login()
        // Marking ghost's market item as paid rules out the unpaid failure for the second request.
        PurchaseAdapter.setBought("market.ghost")
        val unknown = call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptByProductId(activity, "none", it) }
        // A product id the server does not have fails inside GamebaseToastIap with 4999. A server
        // product whose market item the store does not sell fails in PurchaseAdapter with 4006.
        assertEquals(GamebaseToastIap::class.java.name to 4999, unknown.error!!.domain to unknown.error!!.code)

        val notInStore = call<PurchasableReceipt> { PurchaseStaticWrapper.requestReceiptByProductId(activity, "ghost", it) }
        assertEquals(PurchaseAdapter::class.java.name to 4006, notInStore.error!!.domain to notInStore.error!!.code)
    }

    @Test
    fun aReceiptTheServerMapsToNoProductIsLeftOutAndAloneFailsTheList() {
        login()
        buy(4, "market.extra")
        val alone = call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceipts(activity, null, it) }
        // The only unconsumed receipt, for market.extra, maps to no server product, so the list
        // call fails with 4006 and no data.
        assertEquals(null to 4006, alone.data to alone.error!!.code)

        val gem = buy(1, "market.gem")
        val receipts = call<List<PurchasableReceipt>> { PurchaseStaticWrapper.requestReceipts(activity, null, it) }
        assertNull(receipts.error)
        // With gem bought as well, the extra receipt is dropped and the call succeeds with gem
        // alone.
        assertEquals(listOf(gem.paymentSeq), receipts.data!!.map { it.paymentSeq })
    }
}
