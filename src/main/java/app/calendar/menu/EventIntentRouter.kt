package app.calendar.menu

/**
 * The day popup's intent router: app/koin/ModuleDefinitions.kt kind 16, registered by type in
 * ModuleRegistrar's definitionsModule. The popup looks it up (ServiceLookupFunction index 2, its
 * eventListView) and WidgetClickListener2 casts it before opening a tapped event, but builds that
 * ACTION_VIEW intent itself; no code of any version reads a member, so it holds nothing. (The row
 * menu's edit and new-event intents are EventMenuListener's.)
 */
object EventIntentRouter
