package app.data

/** Reminder settings of the widgets' events. */
class ReminderSettings
