package app.widget

/** Per-widget preference keys (appwidget<id>_...). */
class WidgetPreferenceStore
