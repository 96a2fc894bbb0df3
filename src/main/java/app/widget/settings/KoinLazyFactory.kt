package app.widget.settings

import android.os.Build
import android.webkit.WebChromeClient
import androidx.lifecycle.Q_2
import androidx.lifecycle.c0_2
import com.jalvivex.vera.calendarwidgets.activities.CalendarListWidgetSettingsActivityImpl
import com.jalvivex.vera.calendarwidgets.activities.DayAndWeekWidgetSettingsActivityImpl
import com.jalvivex.vera.calendarwidgets.activities.MonthByWeekWidgetSettingsActivityImpl
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import app.ads.ConsentProvider
import app.calendar.CalendarEventsProvider
import app.common.ChipGroupHolder
import app.compat.ServiceLocator
import app.components.ComponentHolder
import app.database.DatabaseConfig
import app.database.SqliteOpenHelperImpl
import app.errors.ErrorFactory
import app.holidays.filter.HolidaysFilterFragment
import app.instances.InstanceRegistry
import app.keys.CompositeKey
import app.lifecycle.ScopeCallback
import app.lifecycle.ScopeObserver
import app.parameters.DefinitionParameters
import app.preferences.InfoFragment
import app.registry.ScopeRegistry
import app.scope.KoinScope
import app.scopeext.ScopeExt
import app.support.DatabaseErrorHandler
import app.widgetsize.ContextProvider
import `j$`.util.concurrent.ConcurrentHashMap
import org.koin.android.scope.AndroidScopeComponent
import org.koin.android.scope.ScopeService
import org.koin.androidx.scope.ScopeActivity
import org.koin.core.instance.ScopedInstanceFactory
import java.io.File
import java.math.BigInteger
import java.util.ArrayList

class KoinLazyFactory(val target: Any, val kind: Int) :
    () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                ServiceLocator.koinOf(target as CalendarListWidgetSettingsActivityImpl)
                    .resolve(null, null, ConsentProvider::class)
            }
            1 -> {
                ServiceLocator.koinOf(target as DayAndWeekWidgetSettingsActivityImpl)
                    .resolve(null, null, ConsentProvider::class)
            }
            2 -> {
                ServiceLocator.koinOf(target as MonthByWeekWidgetSettingsActivityImpl)
                    .resolve(null, null, ConsentProvider::class)
            }
            3 -> {
                val holder = target as DatabaseConfig
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && holder.name != null
                    && holder.useNoBackupDirectory
                ) {
                    SqliteOpenHelperImpl(
                        holder.context,
                        File(
                            holder.context.noBackupFilesDir,
                            holder.name
                        ).absolutePath,
                        DatabaseErrorHandler(3),
                        holder.callback,
                        holder.allowDataLossOnRecovery
                    )
                } else {
                    SqliteOpenHelperImpl(
                        holder.context,
                        holder.name,
                        DatabaseErrorHandler(3),
                        holder.callback,
                        holder.allowDataLossOnRecovery
                    )
                }).apply {
                    setWriteAheadLoggingEnabled(holder.writeAheadLoggingEnabled)
                }
            }
            4 -> ServiceLocator.koinOf(target as InfoFragment)
                .resolve(null, null, ConsentProvider::class)
            5 -> {
                // Closes the scope and drops it from the registry.
                (target as KoinScope).let { koinScope ->
                    val id: String = koinScope.id
                    (koinScope.koin.logger as ChipGroupHolder).log("|- (-) Scope - id:'$id'")

                    val scopeCallbacks: ArrayList<ScopeCallback> = koinScope.callbacks
                    scopeCallbacks.forEach {
                        it.owner as AndroidScopeComponent
                    }
                    scopeCallbacks.clear()

                    koinScope.source = null
                    koinScope.closed = true

                    val scopeRegistry = koinScope.koin.scopeRegistry as ScopeRegistry
                    val instanceRegistry = scopeRegistry.koin.instanceRegistry as InstanceRegistry
                    val instances: Iterable<*> =
                        (instanceRegistry.instances as ConcurrentHashMap<*, *>).values
                    val matches = ArrayList<Any?>()
                    for (instance in instances) {
                        (instance as? ScopedInstanceFactory<*>)?.drop(koinScope)
                    }
                    val iterator = matches.iterator()
                    if (iterator.hasNext()) {
                        throw ErrorFactory.unexpectedElement(iterator)
                    }

                    scopeRegistry.scopes.remove(id)
                    Unit
                }
            }
            6 -> {
                "| >> parameters ${target as DefinitionParameters} "
            }
            7 -> {
                ServiceLocator.koinOf(target as WidgetSizeTrackActivity)
                    .resolve(null, null, ContextProvider::class)
            }
            8 -> {
                val key = target as CompositeKey
                val n1 = BigInteger.valueOf(key.first.toLong())
                val n2 = BigInteger.valueOf(key.second.toLong())
                val n3 = BigInteger.valueOf(key.third.toLong())
                n1.shiftLeft(64 / 2)
                    .or(n2)
                    .shiftLeft(64 / 2)
                    .or(n3)
            }
            9 -> {
                Q_2.g(target as c0_2)
            }
            10 -> {
                val callback = target as WebChromeClient.CustomViewCallback
                callback.onCustomViewHidden()
            }
            11 -> ServiceLocator.koinOf(target as HolidaysFilterFragment)
                .resolve(null, null, CalendarEventsProvider::class)
            12 -> {
                val scopeService = target as ScopeService
                val koin = ScopeExt.koinFor(scopeService)
                val scopeId = ScopeExt.scopeIdOf(scopeService)
                val scopeRegistry = koin.scopeRegistry as ScopeRegistry
                val existing = scopeRegistry.scopes.get(scopeId) as KoinScope?
                existing ?: koin.createScope(
                    ScopeExt.scopeIdOf(scopeService),
                    ScopeExt.scopeNameOf(scopeService),
                    scopeService
                )
            }
            13 -> {
                val hostActivity = target as ScopeActivity
                val koin = ScopeExt.koinFor(hostActivity)
                val scopeId = ScopeExt.scopeIdOf(hostActivity)
                val scopeRegistry = koin.scopeRegistry as ScopeRegistry
                var scope = scopeRegistry.scopes.get(scopeId) as KoinScope?
                if (scope == null) {
                    scope = ScopeExt.koinFor(hostActivity).createScope(
                        ScopeExt.scopeIdOf(hostActivity),
                        ScopeExt.scopeNameOf(hostActivity),
                        hostActivity
                    )
                    val callback = ScopeCallback(hostActivity)
                    scope.callbacks.add(callback)
                    val observer = ScopeObserver(scope)
                    hostActivity.c.a(observer)
                }
                scope
            }
            else -> (target as ComponentHolder).obtain()
        }
    }
}
