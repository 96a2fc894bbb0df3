/*
 * Connects the app to the Play Billing library for one in-app product and keeps the premium state
 * in step with what the store reports. Creating the process lifecycle builds the client, and a
 * successful setup leads to a purchase query. Owned purchases are acknowledged and passed to the
 * attached PremiumManager. An empty result triggers a product details query, and its answer is
 * kept as the flow parameters for a later launchBillingFlow. The client, the flow parameters and
 * the product list are shared across all the callbacks.
 */
package app.ads

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.lookup.Qualifiers
import app.store.DataStore
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.jalvivex.core.monetization.BaseDexApplication
import java.util.ArrayList
import java.util.HashMap
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

class BillingManager(val application: BaseDexApplication) : DefaultLifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener,
    PurchasesResponseListener, AdConfigProvider {
    /**
     * Assigned only in onProductDetailsResponse, which follows a query that found no owned
     * purchase; reading it earlier, as launchBillingFlow does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingFlowParams: BillingFlowParams

    /**
     * Receives setPremium after purchase queries and onPurchaseUpdate, through its listener, after
     * purchase updates; while this is null those results are dropped.
     * PremiumManager.refreshPurchases sets it.
     */
    var premiumManager: PremiumManager? = null

    /**
     * Assigned in onCreate; onDestroy, processPurchases and launchBillingFlow all assume that has
     * already happened.
     */
    lateinit var billingClient: BillingClient

    /**
     * Product id read once from the data store under the inAppPurchaseProductName qualifier;
     * productIds casts it to String, so a null result throws there.
     */
    val inAppProductName: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getAdConfig().get<String>(Qualifiers.named("inAppPurchaseProductName"))
    }

    // List of the in-app product ids.
    val productIds: Lazy<Any?> = lazy { listOf(inAppProductName.value as String) }

    /**
     * Both purchasesState and purchasesLiveData receive the same list from processPurchases,
     * including null when an update arrives with no list.
     */
    val purchasesState = MutableLiveData<Any?>()

    val purchasesLiveData = MutableLiveData<Any?>()

    /**
     * Receives a map from product id to ProductDetails after each successful details query.
     */
    val productDetailsLiveData = MutableLiveData<Any?>()

    init {
        // Registering with the process lifecycle makes onCreate run as soon as that lifecycle has
        // been created, even if it was created before this object, so the client is built without
        // an explicit call; addObserver must run on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    companion object {
        // A volatile field for the singleton instance.
        @Volatile
        private var INSTANCE: BillingManager? = null
        /**
         * Nothing in this class sets the instance; PremiumManager reads it and throws when it is
         * still null.
         */
        var instance: BillingManager?
            get() = INSTANCE
            set(value) {
                INSTANCE = value
            }

        /**
         * Launches the purchase sheet with the stored flow parameters. onProductDetailsResponse
         * must already have run on l1, otherwise reading billingFlowParams throws before the
         * client is used.
         */
        @JvmStatic
        fun launchBillingFlow(l1: BillingManager, activity: Activity) {
            val s = l1.billingFlowParams
            l1.billingClient.isReady
            l1.billingClient.launchBillingFlow(activity, s)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    /**
     * Ends the connection only when the client is ready, so a client that never connected is left
     * alone.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (this.billingClient.isReady) {
            this.billingClient.endConnection()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        val context = application
        val builder = BillingClient.newBuilder(context)
        builder.setListener(this)
        // The builder requires pending purchases to be enabled before build(); here they are
        // enabled for one-time products.
        builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        val client = builder.build()
        billingClient = client

        // Start the connection only if the client is not already connected.
        if (!client.isReady) {
            billingClient.startConnection(this)
        }
    }

    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    /**
     * Only a successful setup leads on to queryPurchases. A failed setup or a later disconnect
     * does nothing, no retry is made here, and the stored premium state stays as it was.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Builds one ProductDetailsParams per returned product, with no offer token, and keeps them
     * all in a single BillingFlowParams. With the one configured id, the flow covers that single
     * product. A non-OK response leaves billingFlowParams and productDetailsLiveData unchanged.
     */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        list: List<ProductDetails>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            (productIds.value as List<*>).size

            val productDetailsMap = HashMap<String, ProductDetails>()
            val paramsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
            for (productDetails in list) {
                productDetails.toString()
                productDetailsMap[productDetails.productId] = productDetails
                // The builder also takes the offer token of the one-time offer, if available
                val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                params.setProductDetails(productDetails)
                paramsList.add(params.build())
            }

            productDetailsLiveData.postValue(productDetailsMap)
            productDetailsMap.size

            // Initialize ProductDetailsParams list
            val b_ = BillingFlowParams.newBuilder()
            b_.setProductDetailsParamsList(paramsList)

            // Kept for launching the billing flow later
            billingFlowParams = b_.build()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        handlePurchaseResult(billingResult, purchases)
    }

    /**
     * Reports a change only for OK results, so a cancelled or failed purchase produces no
     * callback. A null list counts as no purchase and starts a product details query; any non-null
     * list, even an empty one, reports true to the listener.
     */
    fun handlePurchaseResult(billingResult: BillingResult, purchases: List<*>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                processPurchases(null)
                premiumManager?.listener?.onPurchaseUpdate(false)
            } else {
                // Proceed with the purchase list.
                processPurchases(purchases)
                premiumManager?.listener?.onPurchaseUpdate(true)
            }
        }
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        handleQueriedPurchases(billingResult, purchases)
    }

    /**
     * Emptiness alone decides the premium flag: any returned purchase sets it to true. The list
     * then goes to processPurchases, which acknowledges owned purchases or, when the list is
     * empty, fetches product details for a later purchase flow.
     */
    fun handleQueriedPurchases(
        billingResult: BillingResult,
        purchases: List<*>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.isEmpty()) {
                // No purchases for this product
                premiumManager?.setPremium(false)
            } else {
                // User has purchased this product.
                premiumManager?.setPremium(true)
            }
            processPurchases(purchases)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    /**
     * A non-empty list holds owned purchases to acknowledge; a null or empty list means nothing is
     * owned, so product details are fetched to prepare the purchase flow. Either way the list is
     * then posted to both LiveData fields with postValue, which may be called from the billing
     * callback thread.
     */
    fun processPurchases(purchasesList: List<*>?) {
        if (null != purchasesList && !purchasesList.isEmpty()) {
            val purchasesListSize = purchasesList.size
            for (i in 0 until purchasesListSize) {
                val purchase = purchasesList.get(i) as Purchase
                // Check whether the purchase is acknowledged and, if it is not, acknowledge the purchase.
                if (!purchase.isAcknowledged) {
                    val purchaseToken = purchase.purchaseToken
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                    // The acknowledgement result is ignored; a purchase that stays unacknowledged
                    // is sent again the next time a query passes it here.
                    billingClient.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { })
                }
            }
            purchasesList.size
        } else {
            // Query the details of the in-app products.
            val list: MutableList<QueryProductDetailsParams.Product> =
                java.util.ArrayList<QueryProductDetailsParams.Product>()
            // Adds one INAPP product entry per id; with the single configured id the request holds
            // one product, and the answer arrives in onProductDetailsResponse.
            val u = productIds
            val size = (u.value as List<*>).size
            for (i in 0 until size) {
                val e_ = QueryProductDetailsParams.Product.newBuilder()
                e_.setProductType(BillingClient.ProductType.INAPP)
                e_.setProductId((u.value as List<*>)[i] as String)
                val i_ = e_.build()
                list += i_
            }
            val builder = QueryProductDetailsParams.newBuilder()
            builder.setProductList(list)
            val params = builder.build()
            billingClient.queryProductDetailsAsync(params, this)
        }
        purchasesState.postValue(purchasesList)
        purchasesLiveData.postValue(purchasesList)
    }

    /**
     * Called after setup succeeds and from PremiumManager.refreshPurchases; the answer goes to
     * onQueryPurchasesResponse. A client that exists but is not yet connected returns without
     * queuing the request, so the result then comes only from onBillingSetupFinished.
     */
    fun queryPurchases() {
        // The client is built when the process lifecycle is created; until then there is nothing to query.
        if (!::billingClient.isInitialized || !billingClient.isReady) {
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params, this)
    }
}
