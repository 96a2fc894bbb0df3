package app.data

/**
 * Notification settings of the app. It holds nothing: the first commit only builds it
 * (ModuleRegistrar's `singleOf(::NotificationSettings)`) and no code of any version looks it up or
 * reads a member.
 */
class NotificationSettings
