package app.data

/** Notification settings of the app. */
class NotificationSettings
