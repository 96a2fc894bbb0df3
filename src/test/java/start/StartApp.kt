package start

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.CalendarContract
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.calendar.stub.CalendarProviderStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The start command (README): runs the app on Robolectric as a launcher or home screen would.
 * -Dstart=<class> names an activity or a widget provider; by default the manifest's launcher
 * activity starts. -Devents=<n> first adds n one-hour events, starting now, to the calendar
 * stand-in. Writes target/start/<name>.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        val events = System.getProperty("events").orEmpty().ifEmpty { "0" }.toInt()
        if (events > 0) {
            val calendar = context.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Calendar")
            })!!.lastPathSegment
            val now = System.currentTimeMillis()
            repeat(events) {
                context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendar)
                    put(CalendarContract.Events.TITLE, "Event ${it + 1}")
                    put(CalendarContract.Events.DTSTART, now)
                    put(CalendarContract.Events.DTEND, now + 3_600_000)
                })
            }
        }
        val name = System.getProperty("start").orEmpty().ifEmpty {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
        }
        val type = Class.forName(name)
        val root: View = if (AppWidgetProvider::class.java.isAssignableFrom(type)) {
            val manager = AppWidgetManager.getInstance(context)
            val id = 1
            shadowOf(manager).bindAppWidgetId(id, ComponentName(context, type))
            // the size a home screen reports for a widget of 2 x 2 cells
            manager.updateAppWidgetOptions(id, Bundle().apply {
                for (option in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                        AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) putInt(option, 110)
            })
            val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, type)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            (type.getDeclaredConstructor().newInstance() as AppWidgetProvider).onReceive(context, update)
            // A provider may draw in the background: wait up to 10 s for its views.
            val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
            var views: android.widget.RemoteViews? = null
            for (i in 0 until 200) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                views = ReflectionHelpers.getField<android.widget.RemoteViews?>(infos[id], "lastRemoteViews")
                if (views != null) break
                Thread.sleep(50)
            }
            views!!.apply(context, FrameLayout(context))
        } else {
            // A widget's settings screen (its configure activity) gets a widget id bound to a month
            // widget, as the home screen starts it when the widget is placed.
            val intent = Intent(context, type)
            val pm = context.packageManager
            val configure = pm.queryIntentActivities(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(context.packageName), 0).any { it.activityInfo.name == name }
            val month = pm.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.packageName), 0).map { it.activityInfo.name }.firstOrNull { it.contains("Month") }
            if (configure && month != null) {
                val provider = ComponentName(context, month)
                shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(
                    android.appwidget.AppWidgetProviderInfo().apply { this.provider = provider })
                shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, provider)
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                shadowOf(context).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(type as Class<android.app.Activity>, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            activity.window.decorView
        }
        val width = 1080
        val height = 1920
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, width, root.measuredHeight.coerceAtLeast(1))
        val bitmap = Bitmap.createBitmap(width, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/${type.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START wrote ${file.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("TEXT ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
