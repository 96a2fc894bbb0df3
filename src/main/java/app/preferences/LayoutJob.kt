package app.preferences

import android.content.DialogInterface
import widgetmodel.WidgetComponent

/**
 * Check box listener of the widgets-to-use dialog: a checked row's component moves to
 * [enabledList], an unchecked one to [disabledList]. The lists are applied only on OK.
 */
class LayoutJob(
    private val widgets: List<WidgetComponent>,
    private val enabledList: ArrayList<Any?>,
    private val disabledList: ArrayList<Any?>,
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        val componentName = widgets[which].componentName
        if (isChecked) {
            disabledList.remove(componentName)
            enabledList.add(componentName)
        } else {
            enabledList.remove(componentName)
            disabledList.add(componentName)
        }
    }
}
