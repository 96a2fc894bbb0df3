package app.data

/**
 * Reminder settings of the widgets' events. It holds nothing: the first commit only builds it
 * (ModuleRegistrar's `singleOf(::ReminderSettings)`) and no code of any version looks it up or reads
 * a member.
 */
class ReminderSettings
