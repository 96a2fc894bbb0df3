package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.q1_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.backend.BackendLookup
import app.compat.CompatHelpers
import app.data.DataStore
import app.factory.ProviderFactory
import app.lifecycle.ViewModelResolver
import app.provider.Provider
import app.scheduling.TaskScheduler
import app.storage.EventStorage
import app.sync.SyncGuard
import app.work.WorkPlanner
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.views.WidgetDrawView
import java.util.concurrent.Executor
import kotlin.reflect.KClass

/**
 * Depending on the constructor used, holds the widget preview views, lazily creates a view model,
 * or builds a [TaskScheduler] from its providers.
 */
class WidgetViewHolder : Lazy<Any>, ProviderFactory {

    /**
     * Fields are shared by three roles. View mode stores views. View-model mode stores the class
     * in bg and the store, factory and extras producers in skin, header and image, and caches the
     * model in rootView. Scheduler mode stores providers, with the guard provider in rootView.
     */
    @JvmField
    val bg: Any

    @JvmField
    val header: Any

    @JvmField
    val image: Any

    @JvmField
    var rootView: Any? = null

    @JvmField
    val skin: Any

    constructor(bg: ImageView, header: q1_2, image: WidgetDrawView, rootView: RelativeLayout, skin: ImageView) {
        this.bg = bg
        this.header = header
        this.image = image
        this.rootView = rootView
        this.skin = skin
    }

    constructor(
        viewModelClass: KClass<*>,
        storeProducer: () -> ViewModelStore,
        factoryProducer: () -> ViewModelProvider.Factory,
        extrasProducer: () -> CreationExtras
    ) {
        bg = viewModelClass
        skin = storeProducer
        header = factoryProducer
        image = extrasProducer
    }

    constructor(
        executorProvider: Provider,
        backendProvider: Provider,
        plannerProvider: DataStore,
        storageProvider: Provider,
        guardProvider: Provider
    ) {
        bg = executorProvider
        skin = backendProvider
        header = plannerProvider
        image = storageProvider
        rootView = guardProvider
    }

    /**
     * Only valid for the provider constructor; other instances fail the casts. Each call invokes
     * every provider again and builds a new TaskScheduler.
     */
    override fun get(): Any {
        val executor = (bg as Provider).get() as Executor
        val backends = (skin as Provider).get() as BackendLookup
        val planner = (header as DataStore).get() as WorkPlanner
        val storage = (image as Provider).get() as EventStorage
        val guard = (rootView as Provider).get() as SyncGuard
        return TaskScheduler(executor, backends, planner, storage, guard)
    }

    @Suppress("UNCHECKED_CAST")
    override val value: Any
        get() {
            // Null until first access. After that, the cached model is returned without invoking
            // the producers again.
            var cached = rootView as ViewModel?
            if (cached == null) {
                val store = (skin as () -> ViewModelStore).invoke()
                val factory = (header as () -> ViewModelProvider.Factory).invoke()
                val extras = (image as () -> CreationExtras).invoke()
                val resolver = ViewModelResolver(store, factory, extras)
                val modelClass = bg as KClass<*>
                // Local and anonymous classes have no qualified name and are rejected.
                val qualifiedName = modelClass.qualifiedName
                    ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
                // The key matches ViewModelProvider's default key format, so this resolves the
                // same instance that ViewModelProvider.get(class) would for this store.
                cached = resolver.getViewModel(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName")
                rootView = cached
            }
            return cached
        }

    /**
     * In view-model mode this reports whether the model is cached. In scheduler mode rootView
     * holds the guard provider, so this is true from construction.
     */
    override fun isInitialized(): Boolean {
        return rootView != null
    }

    companion object {

        @JvmStatic
        fun bind(view: View): WidgetViewHolder {
            // Each required view is looked up recursively. A missing one throws with its resource
            // name instead of failing later.
            val bg = CompatHelpers.findViewByIdRecursive(view, R.id.bg) as ImageView?
                ?: throw missingView(view, R.id.bg)
            val header = CompatHelpers.findViewByIdRecursive(view, R.id.header)
                ?: throw missingView(view, R.id.header)
            // Header children are searched only within header, so views with the same ids
            // elsewhere are not picked up.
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
            // A header that is not a ConstraintLayout throws ClassCastException here.
            val headerRoot = header as ConstraintLayout
            val headerBinding = q1_2()
            headerBinding.c = headerBg
            headerBinding.e = next
            headerBinding.t = prev
            headerBinding.u = setting
            headerBinding.s = title
            headerBinding.v = today
            headerBinding.w = headerRoot
            val image = CompatHelpers.findViewByIdRecursive(view, R.id.image) as WidgetDrawView?
                ?: throw missingView(view, R.id.image)
            // Checked for presence only; the group is not kept.
            CompatHelpers.findViewByIdRecursive(view, R.id.preview_group) as LinearLayout?
                ?: throw missingView(view, R.id.preview_group)
            val rootView = view as RelativeLayout
            val skin = CompatHelpers.findViewByIdRecursive(view, R.id.skin) as ImageView?
                ?: throw missingView(view, R.id.skin)
            return WidgetViewHolder(bg, headerBinding, image, rootView, skin)
        }

        /**
         * Returns rather than throws so call sites can write throw after the elvis operator.
         */
        private fun missingView(view: View, id: Int): NullPointerException {
            return NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
    }
}
