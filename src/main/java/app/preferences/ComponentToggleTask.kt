/*
 * Applies a batch of component enable and disable changes off the main thread. The first holder
 * passed in supplies the package manager and two component lists. Every entry in the enabled list
 * is switched on first, then every entry in the disabled list is switched off, each with
 * DONT_KILL_APP so the running app keeps going.
 */
package app.preferences

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.AsyncTask

/**
 * Enables and disables the components listed in the given holder in the background.
 */
class ComponentToggleTask : AsyncTask<ComponentHolder?, Void, Void>() {
    override fun doInBackground(vararg holders: ComponentHolder?): Void? {
        val enabledWidgets = holders[0]!!.enabledComponents
        val disabledWidgets = holders[0]!!.disabledComponents
        val widgetEnableCount = enabledWidgets!!.size

        val pm = holders[0]!!.packageManager

        for (i in 0 until widgetEnableCount) {
            val widgetToEnable: ComponentName = enabledWidgets[i]
            pm!!.setComponentEnabledSetting(
                widgetToEnable,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        }

        val widgetDisableCount = disabledWidgets!!.size

        // A component that appears in both lists ends up disabled, because this loop runs after
        // the enable loop.
        for (i in 0 until widgetDisableCount) {
            val widgetToDisable: ComponentName = disabledWidgets[i]
            pm!!.setComponentEnabledSetting(
                widgetToDisable,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }

        return null
    }
}
