package app.calendar.menu

/**
 * What app/koin/ModuleDefinitions.kt kind 17 gives. Nothing registers or looks up that kind and no
 * code of any version reads a member, so it holds nothing; it stands because the first commit's
 * kind-17 line names it. The premium keys the app reads are kinds 3 and 4 ("inAppPurchaseProductName",
 * "premiumVersionKey").
 */
object PremiumKeys
