package app.ads

/** Marks the settings screens over which the app-open ad may show (AppLifecycleObserver checks it). */
interface LayoutJob
