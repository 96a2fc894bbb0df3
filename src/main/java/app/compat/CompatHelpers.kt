/*
 * Holds an abstract base for ProviderContract implementations together with a companion object of
 * stateless helpers that subclasses and other callers can reach without an instance. The helpers
 * convert between stored integers and WorkManager enums, move nullable Parcelables through a
 * Parcel, apply interpolated values to views by reflection, load the WebView support glue, and
 * wrap a few Bundle, RemoteViews, view-tag and Koin lookups. Several helpers work in pairs:
 * writeNullableParcelable writes an int marker before the body and readNullableParcelable reads
 * that marker first, so both must run at the same Parcel position. Likewise toWorkState and
 * workStateToInt map the same six numbers in opposite directions.
 */
package app.compat

import android.animation.ValueAnimator
import androidx.constraintlayout.widget.ConstraintAttribute
import androidx.work.impl.utils.futures.AbstractFuture
import contract.ProviderContract
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.scope.Scope
import androidx.savedstate.SavedStateRegistryOwner
import androidx.activity.result.ActivityResult
import androidx.constraintlayout.motion.widget.Debug
import androidx.savedstate.R
import androidx.work.BackoffPolicy
import androidx.work.ContentUriTriggers
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RemoteViews
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.LinkedHashSet

/**
 * Gives onStart and onStop empty bodies, so a concrete subclass only has to implement the abstract
 * members.
 */
abstract class CompatHelpers : ProviderContract {
    abstract fun isFractionValid(value: Float): Boolean

    override fun onStart() {
        // no-op by default
    }

    override fun onStop() {
        // no-op by default
    }

    companion object {
        /**
         * Maps 0 to NOT_REQUIRED, 1 to CONNECTED, 2 to UNMETERED, 3 to NOT_ROAMING and 4 to
         * METERED; any other value throws IllegalArgumentException, except 5 as handled below.
         */
        fun toNetworkType(i: Int): NetworkType {
            val networkType: NetworkType
            if (i != 0) {
                val i2 = 1
                if (i != i2) {
                    val i3 = 2
                    if (i != i3) {
                        val i4 = 3
                        if (i != i4) {
                            val i5 = 4
                            if (i != i5) {
                                // 5 becomes TEMPORARILY_UNMETERED only on API 30 or later, so
                                // toNetworkType(5) on API 29 throws, just like an unknown number.
                                if (Build.VERSION.SDK_INT < 30 || i != 5) {
                                    throw IllegalArgumentException("Could not convert $i to NetworkType")
                                }
                                networkType = NetworkType.TEMPORARILY_UNMETERED
                            } else {
                                networkType = NetworkType.METERED
                            }
                        } else {
                            networkType = NetworkType.NOT_ROAMING
                        }
                    } else {
                        networkType = NetworkType.UNMETERED
                    }
                } else {
                    networkType = NetworkType.CONNECTED
                }
            } else {
                networkType = NetworkType.NOT_REQUIRED
            }
            return networkType
        }

        /**
         * Takes characters alternately from left and right, left first; for example "ace" and "bd"
         * give a, b, c, d, e, i.e. "abcde", and two empty strings give "".
         */
        fun interleave(left: String, right: String): String {
            val diff = left.length - right.length
            // left must be the same length as right or exactly one longer; a longer right or a gap
            // of two or more is rejected.
            if (diff < 0 || diff > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val builder = java.lang.StringBuilder(left.length + right.length)
            var i = 0
            while (i < left.length) {
                builder.append(left[i])
                // When left is one longer, the last pass has no matching character in right, so
                // only left's final character is appended.
                if (right.length > i) {
                    builder.append(right[i])
                }
                i++
            }
            return builder.toString()
        }

        /**
         * Calls "set" + propertyName on target, choosing the argument type from the ordinal of
         * its AttributeType. Missing, inaccessible or throwing setters are only logged. Ordinal 4
         * throws and is not caught. Unlisted ordinals do nothing.
         */
        fun applyInterpolatedProperty(property: ConstraintAttribute, target: View, values: FloatArray) {
            val targetClass = target.javaClass
            // The setter name is "set" followed by the attribute name as stored, so a name of
            // "BackgroundColor" looks up setBackgroundColor.
            val setter = "set${property.name}"
            try {
                when (property.type.ordinal) {
                    // values must hold at least one element, and four for the two color ordinals;
                    // a shorter array throws ArrayIndexOutOfBoundsException, which none of the
                    // catches below handle. The int case truncates, so 2.7f becomes 2.
                    0 -> targetClass.getMethod(
                                setter,
                                Int::class.javaPrimitiveType
                            )
                                .invoke(target, values[0].toInt())
                    1 -> targetClass.getMethod(
                                setter,
                                Float::class.javaPrimitiveType
                            )
                                .invoke(target, values[0])
                    // values carries red, green, blue and alpha in that order, each expected in
                    // 0..1. Alpha 0.5 gives 127.5, truncated to 127. Red 1.0 stays 1.0 after the
                    // power and gives 255. clamp keeps results that fall outside 0..255 inside
                    // that range.
                    2 -> {
                                val colorSpaceMethod = targetClass.getMethod(setter, Int::class.javaPrimitiveType)
                                // Gamma 1/2.2 is applied to the RGB channels only, not to alpha
                                val a = clamp((255f * values[3]).toInt())
                                val r = clamp((Math.pow(values[0].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                val g = clamp((Math.pow(values[1].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                val b = clamp((Math.pow(values[2].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                // Packs the color as ARGB: alpha in bits 24 to 31, red in 16 to
                                // 23, green in 8 to 15 and blue in 0 to 7.
                                val color = (b) or (g shl 8) or (r shl 16) or (a shl 24)
                                colorSpaceMethod.invoke(target, color)
                            }
                    3 -> {
                                // Computes the same ARGB value as the previous case, but hands it
                                // over wrapped in a ColorDrawable because this setter takes a
                                // Drawable.
                                val drawableMethod = targetClass.getMethod(setter, Drawable::class.java)
                                val a = clamp((255f * values[3]).toInt())
                                val r = clamp((Math.pow(values[0].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                val g = clamp((Math.pow(values[1].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                val b = clamp((Math.pow(values[2].toDouble(), 0.45454545454545453).toFloat() * 255f).toInt())
                                val color = (b) or (g shl 8) or (r shl 16) or (a shl 24)
                                val colorDrawable = ColorDrawable()
                                colorDrawable.setColor(color)
                                drawableMethod.invoke(target, colorDrawable)
                            }
                    4 -> throw RuntimeException(
                                "unable to interpolate strings ${property.name}"
                            )

                    // The boolean is true only above 0.5; exactly 0.5f gives false.
                    5 -> targetClass.getMethod(
                                setter,
                                Boolean::class.javaPrimitiveType
                            )
                                .invoke(target, values[0] > .5f)
                    // Passes values[0] unchanged as a float, the same as ordinal 1.
                    6 -> targetClass.getMethod(
                                setter,
                                Float::class.javaPrimitiveType
                            )
                                .invoke(target, values[0])
                }
            } catch (e: NoSuchMethodException) {
                // These three reflection failures are only logged under the tag "CustomSupport",
                // and the method returns normally. Any other exception reaches the caller.
                Log.e("CustomSupport", "No method $setter on View \"${Debug.getName(target)}\"", e)
            } catch (e: IllegalAccessException) {
                Log.e("CustomSupport", "Cannot access method $setter on View \"${Debug.getName(target)}\"", e)
            } catch (e: InvocationTargetException) {
                Log.e("CustomSupport", "Cannot invoke method $setter on View \"${Debug.getName(target)}\"", e)
            }
        }

        // Branch-free clamp of c to the range 0..255
        fun clamp(c: Int): Int {
            // c shr 31 is -1 for a negative c and 0 otherwise, so after inv() the and zeroes out
            // negatives. Subtracting 255 then makes n negative exactly when the value is below
            // 255.
            val n = (c and (c shr 31).inv()) - 255
            // n shr 31 keeps n only when it is negative; otherwise the sum is 255. For example 300
            // gives n = 45 and returns 255, -5 gives n = -255 and returns 0, and 100 gives n =
            // -155 and returns 100.
            return (n and (n shr 31)) + 255
        }

        /**
         * The when covers every State value, so it needs no else; the numbers match toWorkState,
         * e.g. FAILED maps to 3 and 3 maps back to FAILED.
         */
        fun workStateToInt(state: WorkInfo.State): Int {
            return when (state) {
                WorkInfo.State.RUNNING -> 1
                WorkInfo.State.SUCCEEDED -> 2
                WorkInfo.State.FAILED -> 3
                WorkInfo.State.BLOCKED -> 4
                WorkInfo.State.CANCELLED -> 5
                WorkInfo.State.ENQUEUED -> 0
            }
        }

        @JvmStatic
        fun <T : Parcelable> readNullableParcelable(input: Parcel, crt: Parcelable.Creator<T>): T? {
            // Reads the int marker that writeNullableParcelable wrote; any nonzero value means a
            // body follows and is read with crt, and 0 means null with nothing more consumed.
            return if (input.readInt() != 0) crt.createFromParcel(input) else null
        }

        /**
         * Writes 1 followed by the parcelable's own data, or a lone 0 for null;
         * readNullableParcelable must read at the same position to stay aligned with later fields.
         */
        fun writeNullableParcelable(output: Parcel, parcelable: Parcelable?, parcelableFlags: Int) {
            if (parcelable != null) {
                output.writeInt(1)
                parcelable.writeToParcel(output, parcelableFlags)
            } else {
                output.writeInt(0)
            }
        }

        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Loads the glue class without initializing it, using a class loader found one of two
         * ways. On API 28+ it comes from WebView.getWebViewClassLoader(). Earlier versions reach
         * it through the provider object returned by WebView's hidden getFactory. Reflection
         * failures on the older path are rethrown as RuntimeException.
         */
        fun getWebViewProviderFactory(): InvocationHandler {
            val classLoader: ClassLoader? = if (Build.VERSION.SDK_INT >= 28) {
                WebView.getWebViewClassLoader()
            } else {
                try {
                    val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                    getFactoryMethod.isAccessible = true
                    // getFactory is static, so it is invoked with a null receiver. If it returns
                    // null, the !! throws NullPointerException, which the three catches below do
                    // not turn into RuntimeException.
                    getFactoryMethod.invoke(null)!!.javaClass.classLoader
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
            }
            // The false flag only defers static initialization until the static method is invoked.
            // The result must be an InvocationHandler, or the cast throws ClassCastException.
            return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
                .getDeclaredMethod("createWebViewProviderFactory")
                .invoke(null) as InvocationHandler
        }

        /**
         * Returns null for a view that is not a ViewGroup and never matches v itself. Each child
         * is searched with findViewById, which covers that child and its descendants, and the
         * first child in index order that yields a match wins.
         */
        fun findViewByIdRecursive(v: View, id: Int): View? {
            if (v !is ViewGroup) {
                return null
            }
            for (i in 0 until v.childCount) {
                val result = v.getChildAt(i).findViewById<View>(id)
                if (result != null) {
                    return result
                }
            }
            return null
        }

        fun getActivityResult(bundle: Bundle, key: String): Any? {
            return if (Build.VERSION.SDK_INT >= 34) {
                bundle.getParcelable(key, ActivityResult::class.java)
            } else {
                // Below API 34 the untyped read is checked with isInstance, so a missing key or a
                // value of another Parcelable type both give null.
                val parcelable = bundle.getParcelable<Parcelable>(key)
                if (ActivityResult::class.java.isInstance(parcelable)) parcelable as ActivityResult
                else null
            }
        }

        fun setColorFilterValue(
            remoteViews: RemoteViews,
            viewId: Int,
            color: Int
        ) {
            // RemoteViews records the method name and calls setColorFilter with an int color on
            // the target view when the remote views are applied, so that view must expose such a
            // setter.
            remoteViews.setInt(viewId, "setColorFilter", color)
        }

        fun resolveContext(scope: Scope): Context {
            return try {
                // Any failure of the lookup is reported as MissingAndroidContextException.
                scope.get<Context>(Context::class, null, null)
            } catch (e: Exception) {
                // The caught exception is dropped; only this message reaches the caller.
                throw MissingAndroidContextException(
                    ("Can't resolve Context instance. Please use androidContext() function in your KoinApplication configuration.")
                )
            }
        }

        fun setAlphaValue(
            remoteViews: RemoteViews,
            viewId: Int,
            alpha: Int
        ) {
            // Works like setColorFilterValue, but calls setAlpha with the int value.
            remoteViews.setInt(viewId, "setAlpha", alpha)
        }

        /**
         * Accepts only 0..5, the numbers workStateToInt produces; anything else throws
         * IllegalArgumentException.
         */
        fun toWorkState(i: Int): WorkInfo.State {
            return when (i) {
                0 -> WorkInfo.State.ENQUEUED
                1 -> WorkInfo.State.RUNNING
                2 -> WorkInfo.State.SUCCEEDED
                3 -> WorkInfo.State.FAILED
                4 -> WorkInfo.State.BLOCKED
                5 -> WorkInfo.State.CANCELLED
                else -> throw IllegalArgumentException(
                    "Could not convert $i to State"
                )
            }
        }

        /**
         * The payload holds an int count, then a UTF string and a boolean for each entry. An empty
         * payload returns an empty set without opening a stream.
         */
        fun deserializeUriSet(payload: ByteArray): java.util.LinkedHashSet<ContentUriTriggers.Trigger> {
            val set = LinkedHashSet<ContentUriTriggers.Trigger>()
            if (payload.isEmpty()) {
                return set
            }
            ByteArrayInputStream(payload).use { bais ->
                try {
                    ObjectInputStream(bais).use { ois ->
                        val count = ois.readInt()
                        for (i in 0 until count) {
                            val uri = Uri.parse(ois.readUTF())
                            val isTriggeredContentUriDescendant = ois.readBoolean()
                            // Builds a one-entry ContentUriTriggers only to obtain a Trigger for
                            // this uri and flag, then takes that single entry.
                            set.add(ContentUriTriggers().apply { add(uri, isTriggeredContentUriDescendant) }.triggers.single())
                        }
                    }
                } catch (e: IOException) {
                    // On an IOException the trace is printed and the entries read before the
                    // failure are still returned.
                    e.printStackTrace()
                }
            }
            return set
        }

        fun toOutOfQuotaPolicy(i: Int): OutOfQuotaPolicy {
            // Only 0 and 1 are valid; any other value throws IllegalArgumentException.
            return when (i) {
                0 -> OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
                1 -> OutOfQuotaPolicy.DROP_WORK_REQUEST
                else -> throw IllegalArgumentException(
                    "Could not convert $i to OutOfQuotaPolicy"
                )
            }
        }

        fun toBackoffPolicy(i: Int): BackoffPolicy {
            // 0 is EXPONENTIAL and 1 is LINEAR; any other value throws IllegalArgumentException.
            return when (i) {
                0 -> BackoffPolicy.EXPONENTIAL
                1 -> BackoffPolicy.LINEAR
                else -> throw IllegalArgumentException(
                    "Could not convert $i to BackoffPolicy"
                )
            }
        }

        fun setSavedStateRegistryOwner(v: View, owner: SavedStateRegistryOwner) {
            // Stores owner as a tag under the saved-state owner id, so lookups on this view by
            // that key find it.
            v.setTag(R.id.view_tree_saved_state_registry_owner, owner)
        }
    }

    /**
     * The abstract members from here on have no bodies in this class; a concrete subclass must
     * implement every one of them.
     */
    abstract fun setMinMax(arg1: Thread, arg2: Thread)

    abstract fun setAlphaFraction(arg1: ValueAnimator, arg2: Float)

    abstract fun setMarginStart(arg1: ViewGroup.MarginLayoutParams, arg2: Int)

    abstract fun setMargins(p: ViewGroup.MarginLayoutParams, startMargin: Int, topMargin: Int)

    abstract fun isViewInFraction(v: View, fraction: Float): Boolean

    abstract fun isInRange(p0: Float, p1: Float): Boolean

    abstract fun getViewHeight(v: View): Int

    abstract fun getProgress(animationState: ValueAnimator?): Float

    abstract fun getPriority(): Int

    abstract fun getMarginEnd(p: ViewGroup.MarginLayoutParams): Int

    abstract fun getDelay(): Int

    abstract fun getOffset(): Int

    abstract fun getDuration(): Int

    abstract fun toFraction(i: Int): Float

    abstract fun getBehaviorState(parent: CoordinatorLayout): Int

    abstract fun getCount(): Int

    abstract fun dispatchOnThread(arg1: Thread, arg2: Thread)

    abstract fun getMarginStart(p: ViewGroup.MarginLayoutParams): Int

    abstract fun evaluateObjectPair(
        arg1: AbstractFuture<*>,
        arg2: Any?,
        arg3: Any?
    ): Boolean

    abstract fun evaluateFloatPair(
        arg1: AbstractFuture<*>,
        arg2: Thread,
        arg3: Thread
    ): Boolean

    abstract fun evaluateColorPair(
        arg1: AbstractFuture<*>,
        arg2: Runnable,
        arg3: Runnable
    ): Boolean

    abstract fun isViewVisible(pagerTabView: View): Boolean
}
