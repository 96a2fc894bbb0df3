/*
 * Returns the timezone string reported by the widget's data source.
 */
package agenda.widget

internal class TimezoneLoader(
    private val widget: AgendaRemoteViewsFactory,
) {
    fun load(): String {
        val provider = widget.dataSource
        return provider.getTimeZone()
    }
}
