package app.core

/** Prepares the widget themes before a widget is drawn. */
class ThemeInitializer
