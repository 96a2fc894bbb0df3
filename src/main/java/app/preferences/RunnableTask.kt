package app.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.calendar.CalendarEvent
import app.calendar.CalendarUtils
import app.dialog.listeners.DismissClickListener
import app.menu.ListPopupMenuAdapter
import app.widget.WidgetPreferenceStore
import app.widget.settings2.SettingsDismissListener
import app.widget.settings2.WidgetClickListener2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import java.util.Calendar
import widgetmodel.WidgetComponent
// Imports of the merged library internals below:
// import android.app.job.JobParameters
// import android.graphics.Typeface
// import android.os.Process
// import android.os.StrictMode
// import android.util.Log
// import android.view.View
// import androidx.activity.ComponentActivity
// import androidx.work.impl.workers.ConstraintTrackingWorker
// import alert.AlertDialog
// import alert.AlertDialogParams
// import app.process.CalendarViewModel
// import app.process.SequentialExecutor
// import backpress.BackDispatcher
// import backpress.BackInvokerObserver
// import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
// import components.LazyProviderSet
// import components.OnceProvider
// import concurrent.PendingResult
// import constraints.ConstraintWatcher
// import dates.CalendarUtils
// import dialogs.AlertDialogBuilder
// import evaluation.Evaluator
// import fonts.TypefaceCallback
// import futures.CancelledState
// import futures.ResultFuture
// import java.util.concurrent.Callable
// import motion.TagTransition
// import player.PlayerEventBridge
// import player.VideoError
// import player.VideoQuality
// import player.VideoSpeed
// import player.VideoState
// import prefs.WidgetPreferenceStore
// import storage.WidgetPreferenceRepository
// import strictmode.FragmentViolation
// import supply.ValueProvider
// import threads.ThreadSpec
// import trackers.StateTracker
// import widgetlist.WidgetProviders
// import workmodel.ChipGroupHolder
// import workmodel.WorkKey
// import workrunner.WorkCompletionListener
// import workrunner.WorkRunner

/**
 * Runs one of several unrelated actions chosen by taskId; target and payload are cast to the types
 * that branch expects, so a mismatched pair throws ClassCastException.
 */
class RunnableTask(val target: Any?, val payload: Any?, val taskId: Int) : Runnable
{

    override fun run()
    {
        when (taskId)
        {
            0 ->
            {
                val context: Context = target as FragmentActivity
                val scf: SettingsFragment = payload as SettingsFragment
                val sc: Context = context
                // The three arrays below are index-aligned with widgets, so item i in the dialog
                // is widgets[i].
                val widgets: ArrayList<WidgetComponent> = scf.settingsStoreLazy.value.getWidgetComponents(sc)
                val itemCount: Int = widgets.size
                val itemStrings: Array<String?> = arrayOfNulls(itemCount)
                val itemsCheckedBooleans: BooleanArray = BooleanArray(itemCount)
                val checkedItems: MutableMap<Int, Boolean> = HashMap()
                val pkg: PackageManager = sc.getPackageManager()
                for ((i, cl) in widgets.withIndex())
                {
                    val state: Int = pkg.getComponentEnabledSetting(cl.componentName)
                    // DEFAULT, meaning the state declared in the manifest, counts as enabled, so a
                    // widget never toggled is shown checked.
                    val checked: Boolean =
                        state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    checkedItems.put(i, checked)
                }
                val enabledList = ArrayList<Any?>()
                val disabledList = ArrayList<Any?>()
                for ((i, cl) in widgets.withIndex())
                {
                    itemStrings[i] = cl.label
                    val checked: Boolean = checkedItems.get(i) ?: false

                    if (checked)
                    {
                        enabledList.add(widgets.get(i).componentName)
                    } else
                    {
                        disabledList.add(widgets.get(i).componentName)
                    }

                    itemsCheckedBooleans[i] = checked
                }
                val b = MaterialAlertDialogBuilder(sc)
                val resources: Resources = scf.resources
                b.setTitle(resources.getString(R.string.widgets_to_use))
                b.setMultiChoiceItems(
                    itemStrings,
                    itemsCheckedBooleans,
                    LayoutJob(widgets, enabledList, disabledList)
                )
                b.setPositiveButton(
                    android.R.string.ok,
                    WidgetSettingsClickListener(
                        scf,
                        enabledList,
                        disabledList,
                        0
                    )
                )
                b.setNegativeButton(android.R.string.cancel, DismissClickListener(1))
                val d: AlertDialog = b.create()
                d.setCanceledOnTouchOutside(true)
                d.show()
            }

            2 ->
            {
                val activity: PopupEventListActivity = target as PopupEventListActivity
                // Nothing is built for an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed())
                {
                    val startDay: Calendar = activity.calendar.value as Calendar
                    val firstDayOfWeek: Int = CalendarUtils.getFirstDayOfWeek(startDay)
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(
                        DateUtils.formatDateRange(
                            activity,
                            startDay.getTimeInMillis(),
                            startDay.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                                    or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY
                                    or DateUtils.FORMAT_ABBREV_RELATIVE
                        )
                    )

                    val preferences: WidgetPreferenceStore =
                        activity.emptyView.value as WidgetPreferenceStore

                    val adapter = ListPopupMenuAdapter(
                        activity,
                        R.layout.common_event_layout,
                        payload as List<CalendarEvent>,
                        firstDayOfWeek,
                        (activity.appWidgetId.value as Number).toInt()
                    )
                    // Keys are per widget, e.g. id 7 gives "appwidget7_use_24hour".
                    val use24HourKey: String = String.format(
                        "appwidget%d_use_24hour",
                        (activity.appWidgetId.value as Number).toInt()
                    )
                    val lazyPreferences: Lazy<*> = preferences.preferences
                    // With no saved value, the 24-hour choice follows the device setting.
                    val default24: Boolean = DateFormat.is24HourFormat(activity)
                    val use24Hour: Boolean =
                        (lazyPreferences.value as SharedPreferences).getBoolean(use24HourKey, default24)

                    val selectedKey: String = String.format(
                        "appwidget%d_event_color_highlight_option",
                        (activity.appWidgetId.value as Number).toInt()
                    )

                    // Mode 1 is used when no value is saved for this widget.
                    adapter.displayMode = (lazyPreferences.value as SharedPreferences).getInt(selectedKey, 1)

                    adapter.use24Hour = use24Hour

                    builder.setAdapter(
                        adapter,
                        WidgetClickListener2(adapter, activity, 1)
                    )
                    builder.setPositiveButton(android.R.string.ok, DismissClickListener(4))
                    val dialog: AlertDialog = builder.create()
                    dialog.setOnDismissListener(SettingsDismissListener(activity, 1))
                    dialog.setCanceledOnTouchOutside(true)
                    // Finishing is checked again because the activity can start finishing while
                    // the dialog is built.
                    if (!activity.isFinishing())
                    {
                        dialog.show()
                    }
                    // Stored even when not shown, so eventDialog always refers to the latest
                    // dialog built.
                    activity.dialog = dialog
                }
            }
        }
    }
    // The merged library internals of this class (androidx, WorkManager, Firebase transport, the
    // YouTube player and others, which their libraries serve): the app never runs them, so they
    // stay out of the build.
    /*
    // Installs payload as the provider's delegate; a second call throws IllegalStateException
    // because the delegate is no longer EMPTY.
    private fun provideOnce()
    {
        val provider: OnceProvider = target as OnceProvider
        val delegate: ValueProvider = payload as ValueProvider
        if (provider.delegate !== OnceProvider.EMPTY)
        {
            throw IllegalStateException("provide() can be called only once.")
        }
        // Taking the handler and setting the delegate under one lock means a reader that holds the
        // lock sees either the old handler or the new delegate, never both.
        val handler = synchronized(provider)
        {
            val current = provider.handler
            provider.handler = null
            provider.delegate = delegate
            current
        }
        // the waiting handler must be present
        handler!!
    }

    // Before the set is resolved, providers are queued in pending; after that, each is read at
    // once and its value added to the resolved collection.
    private fun addToLazySet()
    {
        val set: LazyProviderSet = target as LazyProviderSet
        val provider: ValueProvider = payload as ValueProvider
        synchronized(set)
        {
            val resolved = set.resolved
            if (resolved == null)
            {
                set.pending.add(provider)
            } else
            {
                // provider.get() runs while the set's lock is held.
                resolved.add(provider.get())
            }
        }
    }

    override fun run() when (taskId) {
            1 ->
            {
                val transition: TagTransition = target as TagTransition
                val payloads: Array<View> = payload as Array<View>
                // -1 means no tag id; each id is handled only when set.
                if (transition.setTagId != -1)
                {
                    for (v in payloads)
                    {
                        v.setTag(transition.setTagId, System.nanoTime())
                    }
                }
                // This runs after the timestamp loop, so if both ids are equal the tag ends up
                // null.
                if (transition.clearTagId != -1)
                {
                    for (i in payloads.indices)
                    {
                        payloads[i].setTag(transition.clearTagId, null)
                    }
                }
            }

            3 ->
            {
                val redirectCallback: TypefaceCallback = target as TypefaceCallback
                redirectCallback.onTypefaceLoaded(payload as Typeface)
            }

            4 ->
            {
                val request: WorkKey = payload as WorkKey
                (target as WorkCompletionListener).onWorkExecuted(request, false)
            }

            5 ->
            {
                val innerFuture: WorkRunner = target as WorkRunner
                val future: ResultFuture<*> = payload as ResultFuture<*>

                // Only cancellation is passed on; any other state leaves future untouched.
                if (innerFuture.resultFuture.value is CancelledState)
                {
                    future.cancel(true)
                }
            }

            6 ->
            {
                val onSetValueCallBacks: List<ConstraintWatcher> = target as List<ConstraintWatcher>
                val data: StateTracker = payload as StateTracker
                for (onSetValueCallBack in onSetValueCallBacks)
                {
                    // The state is read again for each watcher, and currentValue is stored before
                    // onValueChanged is called.
                    val value = data.currentState
                    onSetValueCallBack.currentValue = value
                    onSetValueCallBack.onValueChanged(onSetValueCallBack.callback, value)
                }
            }

            7 ->
            {
                val innerFuture: CalendarViewModel = target as CalendarViewModel
                val future: ResultFuture<Any?> = payload as ResultFuture<Any?>
                // A cancelled inner future cancels the outer one; otherwise the outer one takes
                // the result of foregroundInfoAsync.
                if (innerFuture.future.value is CancelledState)
                {
                    future.cancel(true)
                } else
                {
                    future.setFuture(innerFuture.worker.foregroundInfoAsync)
                }
            }

            8 ->
            {
                val constraintTrackingWorker: ConstraintTrackingWorker =
                    target as ConstraintTrackingWorker
                val future: PendingResult = payload as PendingResult
                // Reading areConstraintsUnmet and setting the future happen under one lock, so a
                // change to that flag made under the same lock lands either before both steps or
                // after both.
                synchronized(constraintTrackingWorker.lock)
                {
                    if (constraintTrackingWorker.areConstraintsUnmet)
                    {
                        constraintTrackingWorker.future.set(androidx.work.n_2())
                    } else
                    {
                        // The worker's future completes with whatever future completes with.
                        constraintTrackingWorker.future.setFuture(future)
                    }
                }
            }

            9 ->
            {
                val activity: ComponentActivity = target as ComponentActivity
                val callback: BackDispatcher = payload as BackDispatcher

                activity.c.a(BackInvokerObserver(callback, activity))
            }

            10 ->
            {
                val inner: PlayerEventBridge = target as PlayerEventBridge
                val playbackQuality: VideoQuality = payload as VideoQuality
                for (listener in inner.owner.listeners)
                {
                    // nothing is dispatched to the listener; only the player instance is read
                    inner.owner.instance
                }
            }

            11 ->
            {
                val inner: PlayerEventBridge = target as PlayerEventBridge
                val playbackRate: VideoSpeed = payload as VideoSpeed
                for (listener in inner.owner.listeners)
                {
                    // nothing is dispatched to the listener; only the player instance is read
                    inner.owner.instance
                }
            }

            12 ->
            {
                val inner: PlayerEventBridge = target as PlayerEventBridge
                val video: String = payload as String
                // Every registered listener receives the owner's instance together with the
                // payload.
                val iterator = inner.owner.listeners.iterator()
                while (iterator.hasNext())
                {
                    iterator.next().onVideoId(inner.owner.instance, video)
                }
            }

            13 ->
            {
                val inner: PlayerEventBridge = target as PlayerEventBridge
                val playerError: VideoError = payload as VideoError
                val iterator = inner.owner.listeners.iterator()
                while (iterator.hasNext())
                {
                    iterator.next().onError(inner.owner.instance, playerError)
                }
            }

            14 ->
            {
                val inner: PlayerEventBridge = target as PlayerEventBridge
                val playerState: VideoState = payload as VideoState
                val iterator = inner.owner.listeners.iterator()
                while (iterator.hasNext())
                {
                    iterator.next().onStateChange(inner.owner.instance, playerState)
                }
            }

            15 ->
            {
                val asyncPromiseResolver: Runnable = payload as Runnable
                val executor: SequentialExecutor = target as SequentialExecutor

                // finally schedules the next task even when the runnable throws; the exception
                // still propagates afterwards.
                try
                {
                    asyncPromiseResolver.run()
                } finally
                {
                    executor.scheduleNext()
                }
            }

            16 ->
            {
                val violation: FragmentViolation = payload as FragmentViolation
                // The violation is logged and then rethrown, so it ends the current thread's task
                // with that exception.
                Log.e(
                    "FragmentStrictMode",
                    "Policy violation with PENALTY_DEATH in " + (target as String),
                    violation
                )
                throw violation
            }

            17 ->
            {
                val jobService: JobInfoSchedulerService = target as JobInfoSchedulerService
                val params: JobParameters = payload as JobParameters
                // false tells the scheduler this job does not need to be rescheduled.
                jobService.jobFinished(params, false)
            }

            18 -> provideOnce()

            19 -> addToLazySet()

            20 ->
            {
                val requirements: ThreadSpec = target as ThreadSpec
                // Priority and policy are applied to the calling thread before the runnable runs,
                // and they remain after it returns.
                Process.setThreadPriority(requirements.priority)
                val strictMode: StrictMode.ThreadPolicy? = requirements.threadPolicy
                // A null policy leaves the thread's current policy in place.
                if (null != strictMode)
                {
                    StrictMode.setThreadPolicy(strictMode);
                }
                val backgroundRunnable: Runnable = payload as Runnable
                backgroundRunnable.run()
            }

            else ->
            {
                val callable: Callable<*> = target as Callable<*>
                val runOnMainThreadTaskParamModel: ChipGroupHolder = payload as ChipGroupHolder
                val asyncPromiseResolver: Evaluator =
                    runOnMainThreadTaskParamModel.evaluator as Evaluator

                // The callable's result or its Exception completes the evaluator; Errors and other
                // Throwables are not caught and propagate.
                try
                {
                    asyncPromiseResolver.set(callable.call())
                } catch (e: Exception)
                {
                    asyncPromiseResolver.setException(e)
                }
            }
    */
}
