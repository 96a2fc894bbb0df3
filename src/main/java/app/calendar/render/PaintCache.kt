/*
 * Holds drawing objects for one MonthWeekDrawer, each built by PaintFactory on first access and
 * kept afterwards. The typed getters cast the stored value, so each factory id must keep producing
 * the matching type. The companion values are shared by every instance.
 */
package app.calendar.render

import android.graphics.Paint
import android.graphics.Rect
import injection.InjectionComponent
import kotlin.LazyThreadSafetyMode

class PaintCache(
    val renderer: MonthWeekDrawer,
) {
    private val paintLazy: Lazy<Any?> = lazy(PaintFactory(11))

    private val clipRect: Lazy<Any?> = lazy(PaintFactory(12))

    private val minTextSize: Lazy<Any?> = lazy(PaintFactory(13))

    private val dayWidth: Lazy<Any?> = lazy(PaintFactory(14))

    private val dayHeight: Lazy<Any?> = lazy(PaintFactory(15))

    private val boundsLazy: Lazy<Any?> = lazy(PaintFactory(16))

    val paint: Paint
        get() = paintLazy.value as Paint

    val bounds: Rect
        get() = boundsLazy.value as Rect

    var lastIndex: Int = -1

    var initialized: Boolean = false

    companion object {
        val contextLazy: Lazy<Any?> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED, KoinResolver(InjectionComponent(2), 0))

        /**
         * Built through contextLazy, so first access needs a Context registered in the root scope.
         */
        val highlightLazy: Lazy<Any?> =
            lazy(PaintFactory(17))
    }
}
