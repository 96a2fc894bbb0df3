package billing

// The sort labels' service under the package app/koin/ModuleDefinitions.kt names it in.
typealias BillingService = app.sort.BillingService
