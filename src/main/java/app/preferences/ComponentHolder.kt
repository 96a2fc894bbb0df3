package app.preferences

import android.content.ComponentName
import android.content.pm.PackageManager

/** What ComponentToggleTask applies: the components to enable and to disable. */
class ComponentHolder {
    var packageManager: PackageManager? = null
    var enabledComponents: ArrayList<ComponentName>? = null
    var disabledComponents: ArrayList<ComponentName>? = null
}
