package start

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.CalendarContract
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import java.io.File
import org.junit.Test
import org.xmlpull.v1.XmlPullParser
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
            // the user lets the app read them
            shadowOf(context).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
            val calendar = context.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Calendar")
                put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF039BE5.toInt())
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
        // A widget is drawn at its own size, a screen at the device's.
        var width = 1080
        var height = 1920
        val root: View = if (AppWidgetProvider::class.java.isAssignableFrom(type)) {
            val manager = AppWidgetManager.getInstance(context)
            val id = 1
            shadowOf(manager).bindAppWidgetId(id, ComponentName(context, type))
            // the size a home screen reports for the widget: the minimum size of its widget info
            val pm = context.packageManager
            val parser = pm.getReceiverInfo(ComponentName(context, type), PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            while (parser.next() != XmlPullParser.START_TAG) continue
            val size = context.obtainStyledAttributes(parser, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
            val density = context.resources.displayMetrics.density
            val (w, h) = (0..1).map { (size.getDimensionPixelSize(it, 0) / density).toInt() }
            width = size.getDimensionPixelSize(0, width)
            height = size.getDimensionPixelSize(1, height)
            size.recycle()
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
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
            views!!.apply(context, FrameLayout(context)).also { fillCollection(context, views, it) }
        } else {
            // A widget's configure activity (named by a widget info) gets a widget id bound to that
            // widget; another screen that needs a widget id gets one bound to a month widget.
            val intent = Intent(context, type)
            val pm = context.packageManager
            val provider = pm.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), PackageManager.GET_META_DATA)
                .map { ComponentName(context, it.activityInfo.name) }
                .firstOrNull { provider ->
                    val parser = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
                        .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
                    while (parser.next() != XmlPullParser.START_TAG) continue
                    val info = context.obtainStyledAttributes(parser, intArrayOf(android.R.attr.configure))
                    (info.getString(0) == name).also { info.recycle() }
                }
            if (provider != null) intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            val host = provider ?: ComponentName(context, CalendarMonthWidgetProvider5to5::class.java)
            shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = host })
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, host)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(type as Class<android.app.Activity>, intent).setup().get()
            // A screen may draw in the background (a preview): give it five seconds.
            repeat(100) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            activity.window.decorView
        }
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

    /**
     * A collection widget's list (its views' remote adapter) is filled as the home screen would: the
     * service named by the adapter intent hands out the factory, whose rows are added under the list.
     */
    private fun fillCollection(context: Context, views: RemoteViews, root: View) {
        val action = ReflectionHelpers.getField<List<Any>>(views, "mActions")
            .firstOrNull { it.javaClass.simpleName == "SetRemoteViewsAdapterIntent" } ?: return
        val intent = ReflectionHelpers.getField<Intent>(action, "mIntent")
        val list = root.findViewById<AbsListView>(ReflectionHelpers.getField<Int>(action, "mViewId"))
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<RemoteViewsService>, intent).create().get()
        val factory = service.onGetViewFactory(intent)
        factory.onCreate()
        // The factory may load in the background: wait up to 10 s for rows other than its loading view.
        for (i in 0 until 200) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (factory.getViewAt(0)?.layoutId != factory.loadingView?.layoutId) break
            Thread.sleep(50)
        }
        factory.onDataSetChanged()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val rows = (0 until factory.count).mapNotNull { factory.getViewAt(it)?.apply(context, list) }
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position]
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("TEXT ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
