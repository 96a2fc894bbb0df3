package app.sort

/** Gives the labels of the event sort criteria. */
interface BillingService
