package app.calendar.menu

/** Builds the intents that open, edit and create calendar events. */
object EventIntentRouter
