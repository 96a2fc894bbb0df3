package app.data

/** Default values of the widget settings. */
class DefaultValues
