/*
 * Bundles a widget's update PendingIntent with three intents that may be null.
 */
package app.calendar.month

import android.app.PendingIntent
import android.content.Intent

data class WidgetIntents(
	val updatePendingIntent: PendingIntent,
	val popupIntent: Intent?,
	val newEventIntent: Intent?,
	val viewEventIntent: Intent?,
)
