package app.ads

/** A screen over which the app-open ad may show when the app comes to the foreground. */
interface LayoutJob
