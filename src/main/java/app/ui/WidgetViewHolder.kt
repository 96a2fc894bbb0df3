/*
 * Looks up the preview layout's views by ID and keeps them in one holder, together with a
 * PreviewHeaderBinding filled from the header's own children. A missing view fails with a
 * NullPointerException naming the first absent ID. bind expects the root to be a RelativeLayout
 * and the header a ConstraintLayout. The getters only return these same views under other names.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.compat.CompatHelpers
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.views.WidgetDrawView

/**
 * The widget preview views of a settings screen: background, skin, header (its binding, and its
 * background, buttons and title) and the image the widget is drawn into. (The first commit merged this holder with
 * androidx's ViewModelLazy and WorkManager's scheduler provider, which the libraries serve.)
 */
class WidgetViewHolder(
    val bg: ImageView,
    val header: PreviewHeaderBinding,
    val headerBg: ImageView,
    val next: ImageView,
    val prev: ImageView,
    val setting: ImageView,
    val title: TextView,
    val today: ImageView,
    val image: WidgetDrawView,
    val rootView: RelativeLayout,
    val skin: ImageView,
) {
    // The preview's views under the names the month settings screen reads them by.
    val previewBinding get() = this
    val prevButton get() = prev
    val nextButton get() = next
    val todayButton get() = today
    val titleView get() = title
    /**
     * Returns image itself, the WidgetDrawView, not a separate object.
     */
    val cachedViewModel get() = image
    val storeSource get() = skin

    companion object {

        /**
         * The header's buttons, title and background are searched under the header view rather
         * than the root. Checks run in order, so the first missing ID is the one reported. A view
         * of the wrong type fails with ClassCastException instead.
         */
        @JvmStatic
        fun bind(view: View): WidgetViewHolder {
            val bg = CompatHelpers.findViewByIdRecursive(view, R.id.bg) as ImageView?
                ?: throw missingView(view, R.id.bg)
            val header = CompatHelpers.findViewByIdRecursive(view, R.id.header)
                ?: throw missingView(view, R.id.header)
            val headerBg = CompatHelpers.findViewByIdRecursive(header, R.id.headerBg) as ImageView?
                ?: throw missingView(header, R.id.headerBg)
            val next = CompatHelpers.findViewByIdRecursive(header, R.id.next) as ImageView?
                ?: throw missingView(header, R.id.next)
            val prev = CompatHelpers.findViewByIdRecursive(header, R.id.prev) as ImageView?
                ?: throw missingView(header, R.id.prev)
            val setting = CompatHelpers.findViewByIdRecursive(header, R.id.setting) as ImageView?
                ?: throw missingView(header, R.id.setting)
            val title = CompatHelpers.findViewByIdRecursive(header, R.id.title) as TextView?
                ?: throw missingView(header, R.id.title)
            val today = CompatHelpers.findViewByIdRecursive(header, R.id.today) as ImageView?
                ?: throw missingView(header, R.id.today)
            // The cast comes only after the header children are found, so a header that is not a
            // ConstraintLayout fails here.
            val headerRoot = header as ConstraintLayout
            val headerBinding = PreviewHeaderBinding()
            headerBinding.headerBg = headerBg
            headerBinding.next = next
            headerBinding.prev = prev
            headerBinding.setting = setting
            headerBinding.title = title
            headerBinding.today = today
            headerBinding.root = headerRoot
            val image = CompatHelpers.findViewByIdRecursive(view, R.id.image) as WidgetDrawView?
                ?: throw missingView(view, R.id.image)
            // preview_group must exist, but the view is not kept.
            CompatHelpers.findViewByIdRecursive(view, R.id.preview_group) as LinearLayout?
                ?: throw missingView(view, R.id.preview_group)
            // The root passed in must itself be a RelativeLayout, or this cast throws.
            val rootView = view as RelativeLayout
            val skin = CompatHelpers.findViewByIdRecursive(view, R.id.skin) as ImageView?
                ?: throw missingView(view, R.id.skin)
            return WidgetViewHolder(bg, headerBinding, headerBg, next, prev, setting, title, today, image, rootView, skin)
        }

        /**
         * Builds the exception without throwing it. The message holds the full resource name in
         * package:type/entry form, read from the given view's resources.
         */
        private fun missingView(view: View, id: Int): NullPointerException {
            return NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
    }

    /** The background image view, as the background image loaders name it. */
    val previewImage: ImageView
        get() = bg
    /**
     * The same bg view as previewImage, under a second name.
     */
    val source: ImageView
        get() = bg
}
