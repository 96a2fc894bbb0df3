package app.data

/** Default values of the widget settings. */
object DefaultValues
