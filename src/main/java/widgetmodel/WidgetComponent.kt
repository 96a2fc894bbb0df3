package widgetmodel

import android.content.ComponentName

/** One widget provider of the app and the label it is listed under. */
class WidgetComponent(val componentName: ComponentName, val label: String)
