package app.ads

import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.D_2
import androidx.lifecycle.J_2
import androidx.lifecycle.e_2
import androidx.lifecycle.x_2
import app.callbacks.AcknowledgeCallback
import app.data.DataStore
import app.di.AdConfigProvider
import app.filter.SearchQuery
import app.handlers.DatabaseErrorHandler
import app.loaders.HolidayMapLoader
import app.locator.ServiceLocator
import app.models.ChipGroupHolder
import app.models.ProductDetailsParamsBuilder
import app.models.ProductIdBuilder
import app.providers.ProviderFactory
import app.scheduling.AlarmScheduler
import app.settings.CalendarSettings
import app.widget.settings.WidgetLazyFactory
import com.android.billingclient.api.Purchase
import com.google.android.gms.internal.play_billing.zzbe
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.internal.play_billing.zze
import com.jalvivex.core.monetization.BaseDexApplication
import f1.y_2
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

class BillingManager(val application: BaseDexApplication) : e_2,
    AdConfigProvider {
    lateinit var billingFlowParams: f1.d_2

    var premiumManager: PremiumManager? = null

    lateinit var billingClient: f1.b_2

    val inAppProductName: Lazy<Any?> = lazy(
        LazyThreadSafetyMode.SYNCHRONIZED,
        ProviderFactory(this, HolidayMapLoader.keyOf("inAppPurchaseProductName"), 13)
    )

    // List of the in-app product ids.
    val productIds: Lazy<Any?> = lazy(WidgetLazyFactory(this, 7))

    val purchasesState = CalendarViewModel()

    val purchasesLiveData = D_2<Any?>()

    val productDetailsLiveData = D_2<Any?>()

    init {
        J_2.y.v.a(this)
    }

    companion object {
        // A volatile field for the singleton instance.
        @Volatile
        private var INSTANCE: BillingManager? = null
        var instance: BillingManager?
            get() = INSTANCE
            set(value) {
                INSTANCE = value
            }

        @JvmStatic
        fun launchBillingFlow(l1: BillingManager, activity: Activity) {
            val s = l1.billingFlowParams
            l1.billingClient.c()
            l1.billingClient.d(activity, s)
        }
    }

    override fun a(owner: x_2) {
    }

    override fun b(owner: x_2) {
        if (this.billingClient.c()) {
            this.billingClient.b()
        }
    }

    override fun c(owner: x_2) {
        val context = application
        val builder = f1.a_2(context)
        builder.c = this
        builder.b = a3.d_2()
        if (builder.c == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.b == null) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }
        val client: f1.b_2
        if (builder.c != null) {
            val pendingPurchases = builder.b as a3.d_2
            val listener = builder.c as BillingManager
            client = if (builder.a()) {
                f1.t(pendingPurchases, context, listener)
            } else {
                f1.b_2(pendingPurchases, context, listener)
            }
        } else {
            val pendingPurchases = builder.b as a3.d_2
            client = if (builder.a()) {
                f1.t(pendingPurchases, context)
            } else {
                f1.b_2(pendingPurchases, context)
            }
        }
        billingClient = client

        // Start the connection only if the client is not already connected.
        if (!client.c()) {
            billingClient.f(this)
        }
    }

    override fun getDataStore(): DataStore? {
        return ServiceLocator.dataStore()
    }

    override fun f(owner: x_2) {
    }

    fun onProductDetailsResponse(
        billingResult: f1.e_2,
        list: ArrayList<*>
    ) {
        if (billingResult.a == 0) {
            (productIds.value as List<*>).size

            val productDetailsMap = HashMap<String, f1.h_2>()
            val paramsList = ArrayList<f1.c_2>()
            for (item in list) {
                val productDetails = item as f1.h_2
                productDetails.toString()
                productDetailsMap[productDetails.c] = productDetails
                val params = ProductDetailsParamsBuilder(6)
                params.productDetails = productDetails

                // Set offer token if available
                if (productDetails.a() != null) {
                    val offerToken = productDetails.a().a
                    if (offerToken != null) {
                        params.offerToken = offerToken
                    }
                }
                zzbe.zzc(
                    params.productDetails as f1.h_2?,
                    "ProductDetails is required for constructing ProductDetailsParams."
                )
                if ((params.productDetails as f1.h_2).h != null) {
                    zzbe.zzc(
                        params.offerToken as String?,
                        "offerToken is required for constructing ProductDetailsParams for subscriptions."
                    )
                }
                paramsList.add(f1.c_2(params))
            }

            productDetailsLiveData.e(productDetailsMap)
            productDetailsMap.size

            val builder = DatabaseErrorHandler(22, false)
            builder.items = ArrayList(paramsList)
            val items = builder.items as ArrayList<*>?
            val hasItems = items != null && !items.isEmpty()
            if (!hasItems) {
                throw IllegalArgumentException("Details of the products must be provided.")
            }
            (builder.items as ArrayList<*>).forEach(f1.v_2())

            val b_ = f1.d_2(0)
            b_.a = hasItems && !((builder.items as ArrayList<*>)[0] as f1.c_2).a.d().isEmpty()
            val isOldSkuPurchaseInfoSet =
                !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)
            val isExternalTransactionIdEmpty = TextUtils.isEmpty(null)
            if (isOldSkuPurchaseInfoSet && !isExternalTransactionIdEmpty) {
                throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
            }

            b_.b = CalendarSettings()
            b_.d = ArrayList<Any?>()

            // Initialize ProductDetailsParams list
            val productDetailsParams = builder.items as ArrayList<*>?
            b_.c = if (productDetailsParams != null) zzco.zzk(productDetailsParams) else zzco.zzl()

            // Kept for launching the billing flow later
            billingFlowParams = b_
        }
    }

    override fun i(owner: x_2) {
    }

    fun handlePurchaseResult(billingResult: f1.e_2, purchases: List<*>?) {
        if (billingResult.a == 0) {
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

    fun handleQueriedPurchases(
        billingResult: f1.e_2,
        purchases: List<*>
    ) {
        if (billingResult.a == 0) {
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

    override fun l(owner: x_2) {
    }

    fun processPurchases(purchasesList: List<*>?) {
        if (null != purchasesList && !purchasesList.isEmpty()) {
            val purchasesListSize = purchasesList.size
            for (i in 0 until purchasesListSize) {
                val purchase = purchasesList.get(i) as Purchase
                // Check whether the purchase is acknowledged and, if it is not, acknowledge the purchase.
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    val json = purchase.c
                    val purchaseToken =
                        json.optString("token", json.optString("purchaseToken"))
                    if (purchaseToken == null) {
                        throw IllegalArgumentException("Purchase token must be set")
                    }
                    val params: SearchQuery = SearchQuery()
                    params.query = purchaseToken
                    billingClient.a(params, AcknowledgeCallback(this, 11))
                }
            }
            purchasesList.size
        } else {
            // Query the details of the in-app products.
            val list: MutableList<f1.i_2> = java.util.ArrayList<f1.i_2>()
            val u = productIds
            val size = (u.value as List<*>).size
            for (i in 0 until size) {
                val e_: ProductIdBuilder = ProductIdBuilder(6, false)
                e_.productType = "inapp"
                e_.productId = (u.value as List<*>)[i] as String?
                if ("first_party" == e_.productType) {
                    throw IllegalArgumentException("Serialized doc id must be provided for first party products.")
                }
                if (e_.productId == null) {
                    throw IllegalArgumentException("Product id must be provided.")
                }
                if (e_.productType == null) {
                    throw IllegalArgumentException("Product type must be provided.")
                }
                val i_ = f1.i_2(e_)
                list += i_
            }
            val builder: ChipGroupHolder = ChipGroupHolder(21, false)
            if (list.isEmpty()) {
                throw IllegalArgumentException("Product list cannot be empty.")
            }
            val productTypes = HashSet<Any?>()
            for (product in list) {
                if ("play_pass_subs" != product.b) {
                    productTypes.add(product.b)
                }
            }
            if (productTypes.size > 1) {
                throw IllegalArgumentException("All products should be of the same product type.")
            }
            builder.data = zzco.zzk(list)
            if (builder.data == null) {
                throw IllegalArgumentException("Product list must be set to a non empty list.")
            }
            val params: AlarmScheduler = AlarmScheduler(builder)
            billingClient.e(params, this)
        }
        purchasesState.e(purchasesList)
        purchasesLiveData.e(purchasesList)
    }

    fun queryPurchases() {
        if (!billingClient.c()) {
            return
        }

        val paramsBuilder = f1.j_2()
        paramsBuilder.c = "inapp"
        val params: ChipGroupHolder = ChipGroupHolder(paramsBuilder)
        val client = billingClient
        val inappPurchasesResult: f1.e_2
        if (!client.c()) {
            inappPurchasesResult = y_2.k
            client.w(2, 9, inappPurchasesResult)
            handleQueriedPurchases(inappPurchasesResult, zzco.zzl())
        } else {
            val productType = params.data as String?
            if (TextUtils.isEmpty(productType)) {
                zze.zzl("BillingClient", "Please provide a valid product type.")
                inappPurchasesResult = y_2.f
                client.w(50, 9, inappPurchasesResult)
                handleQueriedPurchases(inappPurchasesResult, zzco.zzl())
            } else if (f1.b_2.g(
                    f1.l(
                        client,
                        productType,
                        this, 1
                    ),
                    30000L,
                    f1.k_2(
                        client, this, 0
                    ),
                    client.u(),
                    client.k()
                ) == null
            ) {
                inappPurchasesResult = client.h()
                client.w(25, 9, inappPurchasesResult)
                handleQueriedPurchases(inappPurchasesResult, zzco.zzl())
            }
        }
    }
}
