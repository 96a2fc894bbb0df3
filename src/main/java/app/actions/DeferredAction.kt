/*
 * Runs one of several posted actions chosen by kind, using the three untyped fields target, owner
 * and argument, whose meaning and expected types depend on that kind. The first constructor always
 * sets kind 0 for touch-delegate setup. The other two take the kind explicitly and differ only in
 * whether their first parameter fills owner or target. run casts each field to the type its branch
 * needs, so a kind paired with the wrong values fails with a ClassCastException only when run
 * executes, not at construction.
 */
package app.actions

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.C0_2
import androidx.fragment.app.x0_2
import app.control.ActionBarController
import app.emoji.EmojiLoader
import app.emoji.ExecutorLoaderCallback
import app.emoji.FontMetadataLoader
import app.settings.SettingsSnapshot
import app.support.DefaultConfigs
import com.google.android.gms.common.util.BiConsumer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import java.util.ArrayList
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runnable that performs one of several deferred actions selected by [kind].
 */
class DeferredAction : Runnable {
    val kind: Int
    val target: Any?
    val argument: Any?
    val owner: Any?

    constructor(target: View?, host: ColorPickerHost?, delegateParent: View?) {
        kind = 0
        this.target = target
        argument = host
        owner = delegateParent
    }

    constructor(owner: Any?, target: View?, argument: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.target = target
        this.argument = argument
    }

    constructor(target: Any?, owner: Any?, argument: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.owner = owner
        this.argument = argument
    }

    override fun run() {
        when (kind) {
            0 -> {
                val partner = owner as View
                val view = target as View
                val bounds = Rect()
                // getHitRect fills bounds with the view's rectangle in its parent's coordinates,
                // read at the moment run executes, so posting this after layout gives the laid-out
                // size.
                view.getHitRect(bounds)
                // Touches on owner that land inside bounds are then forwarded to target, widening
                // its tappable area to that rectangle.
                partner.touchDelegate = TouchDelegate(bounds, view)
            }
            1 -> {
                // Both values may be null, since they are cast to nullable types, and are handed
                // to the consumer unchanged.
                val channelId = owner as String?
                val optimizedInstance = argument as SettingsSnapshot?
                val service = target as BiConsumer<String, SettingsSnapshot>
                service.accept(channelId, optimizedInstance)
            }
            2 -> {
                val parent = owner as ViewGroup
                val endViewTransition = target as View
                // endViewTransition lets the parent finish removing a child it had kept attached
                // for a running transition.
                parent.endViewTransition(endViewTransition)
                val transition = argument as androidx.fragment.app.e_2
                transition.c.a.c(transition)
            }
            3 -> {
                val t = argument as androidx.fragment.app.o_2
                val inFragment = (target as C0_2).c
                val outFragment = (owner as C0_2).c
                if (t.o) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            4 -> {
                val epicenterRect = argument as Rect
                x0_2.j(target as View, epicenterRect)
            }
            5 -> {
                val loader = target as EmojiLoader
                val callback = owner as ActionBarController
                val executor = argument as ThreadPoolExecutor
                try {
                    // A null config is turned into an exception so the catch below handles a
                    // missing provider the same way as any other failure.
                    val config = DefaultConfigs.create(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.metadataLoader as FontMetadataLoader
                    synchronized(metadataLoader.lock) {
                        // The executor is assigned inside synchronized on the loader's lock, so
                        // any reader that locks the same object sees the new value.
                        metadataLoader.executor = executor
                    }
                    config.metadataLoader.load(ExecutorLoaderCallback(callback, executor))
                } catch (t: Throwable) {
                    // Any Throwable is reported through onFailed, then the executor is shut down
                    // so it stops taking work.
                    callback.onFailed(t)
                    executor.shutdown()
                }
            }
            else -> {
                val player = target as WebViewYouTubePlayer
                val functionName = owner as String
                val args = argument as ArrayList<*>
                // Arguments are joined with commas and inserted without quoting: functionName
                // seekTo with args [12.5] gives javascript:seekTo(12.5). String arguments need
                // their own quotes to form valid JavaScript.
                player.loadUrl(
                    "javascript:$functionName(${args.joinToString(",")})"
                )
            }
        }
    }
}
