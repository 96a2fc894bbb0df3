/*
 * Runs the three widget update steps in strict order. The view update runs on Main, event and
 * bitmap loading on IO, then tap handling and the alarm on Main.
 */
package app.calendar.month

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetUpdateRunner(private val widget: MonthWidgetRenderer) {
    suspend fun run() {
        withContext(Dispatchers.Main) {

            WidgetRemoteViewsUpdate(widget).run()
        }

        withContext(Dispatchers.IO) {

            WidgetEventLoader(widget).load()
        }

        withContext(Dispatchers.Main) {

            WidgetTapAlarmTask(widget).run()
        }
    }
}
