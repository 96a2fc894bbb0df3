package app.calendar

/**
 * Calendar display settings shared by the widgets. It holds nothing: the first commit only builds it
 * (ModuleRegistrar's `single { CalendarSettings() }`) and no code of any version looks it up or
 * reads a member. (The CalendarSettings of app.ads.BillingManager is a billing-library value, and
 * the one EventLayout once took was unused; neither is this class.)
 */
class CalendarSettings
