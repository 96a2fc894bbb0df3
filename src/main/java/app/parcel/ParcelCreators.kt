/*
 * Recreates parcelled objects for several unrelated types through one Parcelable.Creator, choosing
 * the type from the kind passed at construction: 0 through 7 each map to one type, and every other
 * value falls through to BadgeState.State. createFromParcel reads fields in a fixed sequence, so
 * each branch relies on the writer having written the same values in the same order and with the
 * same encodings; a mismatch shifts every later read. newArray uses the same kind mapping, so the
 * arrays it creates match the objects createFromParcel returns.
 */
package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.versionedparcelable.ParcelImpl
import com.google.android.material.badge.BadgeState
import com.michaelflisar.changelog.ChangelogBuilder
import com.michaelflisar.changelog.classes.ChangelogFilter
import com.michaelflisar.changelog.classes.ChangelogRenderer
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter
import com.michaelflisar.changelog.interfaces.IAutoVersionNameFormatter
import com.michaelflisar.changelog.interfaces.IChangelogFilter
import com.michaelflisar.changelog.interfaces.IChangelogRenderer
import enums.EnumUtils
import java.util.Locale
import pub.devrel.easypermissions.AppSettingsDialog
import services.ServiceLocator

/**
 * kind never changes after construction and is checked on every call, so each instance always
 * produces the same type.
 */
class ParcelCreators(val kind: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(parcel: Parcel): Any {
        return when (kind) {
            // Kinds 0 and 1 pass the parcel straight to the type's own constructor, which reads
            // its fields from it.
            0 -> ParcelImpl(parcel)
            1 -> AppSettingsDialog(parcel)
            2 -> {
                val builder = ChangelogBuilder(0)
                builder.c = parcel.readInt()
                // Each boolean takes one byte, and any nonzero byte reads as true.
                builder.e = parcel.readByte().toInt() != 0
                // A presence byte comes before the filter. When it is zero, nothing more is read
                // for the filter and the field stays null.
                builder.s = if (parcel.readByte().toInt() != 0) {
                    ServiceLocator.readValue(parcel) as IChangelogFilter?
                } else {
                    null
                }
                // This value is never stored; any non-null value fails the cast
                if ((if (parcel.readByte().toInt() != 0) ServiceLocator.readValue(parcel) else null) != null) {
                    throw ClassCastException()
                }
                // Renderer and formatter have no presence byte: readValue is called
                // unconditionally and its result is cast. The cast accepts null but throws
                // ClassCastException for any other type.
                builder.t = ServiceLocator.readValue(parcel) as IChangelogRenderer?
                builder.u = ServiceLocator.readValue(parcel) as IAutoVersionNameFormatter?
                builder.F = parcel.readInt()
                builder.G = parcel.readByte().toInt() != 0
                builder.v = parcel.readByte().toInt() != 0
                builder.w = parcel.readByte().toInt() != 0
                builder.x = parcel.readByte().toInt() != 0
                builder.y = parcel.readByte().toInt() != 0
                // The four trailing strings come from readString, so each may be null.
                builder.z = parcel.readString()
                builder.A_3 = parcel.readString()
                builder.B = parcel.readString()
                builder.C = parcel.readString()
                builder
            }
            3 -> {
                val filter =
                    ChangelogFilter(0)
                // The stored int is an index into the array returned by EnumUtils.values(3); an
                // index outside that array throws ArrayIndexOutOfBoundsException.
                filter.c = EnumUtils.values(3)[parcel.readInt()]
                filter.t = parcel.readByte().toInt() != 0
                filter.s = parcel.readByte().toInt() != 0
                filter.e = parcel.readString()
                filter
            }
            4 -> {
                // Nothing is read from the parcel for this kind, so any bytes written for it stay
                // unread and shift whatever follows.
                val renderer = ChangelogRenderer()
                renderer
            }
            5 -> {
                val formatter =
                    DefaultAutoVersionNameFormatter()
                // The same ordinal-index lookup as the filter, against EnumUtils.values(2), with
                // the same out-of-range failure.
                formatter.c = EnumUtils.values(2)[parcel.readInt()]
                formatter.e = parcel.readString()
                formatter
            }
            // Reads the result code first, then an int flag. A flag of 0 means no Intent follows;
            // any other value lets Intent.CREATOR read one. For example, 5 then 0 gives result
            // code 5 with a null Intent.
            6 -> ActivityResult(
                parcel.readInt(),
                if (parcel.readInt() == 0) null else Intent.CREATOR.createFromParcel(parcel)
            )
            7 -> {
                // The sender is required, so a null read throws NullPointerException here. The
                // fill-in Intent may be null.
                val sender = parcel.readParcelable<IntentSender>(
                    IntentSender::class.java.classLoader
                )!!
                val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                val flagsMask = parcel.readInt()
                val flagsValues = parcel.readInt()
                IntentSenderRequest(sender, fillInIntent, flagsMask, flagsValues)
            }
            else -> {
                // Any kind not matched above, including negative values, lands here.
                val restoredState = BadgeState.State(0)
                restoredState.y = 255
                restoredState.A = -2
                restoredState.B = -2
                restoredState.C = -2
                restoredState.J = true
                restoredState.c = parcel.readInt()
                // readSerializable yields null or a boxed value. The nullable casts keep nulls and
                // throw ClassCastException if a different type was written.
                restoredState.e = parcel.readSerializable() as Int?
                restoredState.s = parcel.readSerializable() as Int?
                restoredState.t = parcel.readSerializable() as Int?
                restoredState.u = parcel.readSerializable() as Int?
                restoredState.v = parcel.readSerializable() as Int?
                restoredState.w = parcel.readSerializable() as Int?
                restoredState.x = parcel.readSerializable() as Int?
                restoredState.y = parcel.readInt()
                restoredState.z = parcel.readString()
                restoredState.A = parcel.readInt()
                restoredState.B = parcel.readInt()
                restoredState.C = parcel.readInt()
                restoredState.E = parcel.readString()
                restoredState.F = parcel.readString()
                restoredState.G = parcel.readInt()
                restoredState.I = parcel.readSerializable() as Int?
                restoredState.K = parcel.readSerializable() as Int?
                restoredState.L = parcel.readSerializable() as Int?
                restoredState.M = parcel.readSerializable() as Int?
                restoredState.N = parcel.readSerializable() as Int?
                restoredState.O = parcel.readSerializable() as Int?
                restoredState.P = parcel.readSerializable() as Int?
                restoredState.S = parcel.readSerializable() as Int?
                restoredState.Q = parcel.readSerializable() as Int?
                restoredState.R = parcel.readSerializable() as Int?
                restoredState.J = parcel.readSerializable() as Boolean?
                restoredState.D = parcel.readSerializable() as Locale?
                restoredState.T = parcel.readSerializable() as Boolean?
                restoredState
            }
        }
    }

    /**
     * The typed array is returned as Array<Any?>. Its runtime component type stays the specific
     * class, so storing an object of another type in it throws ArrayStoreException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (kind) {
            0 -> arrayOfNulls<ParcelImpl>(size)
            1 -> arrayOfNulls<AppSettingsDialog>(size)
            2 -> arrayOfNulls<ChangelogBuilder>(size)
            3 -> arrayOfNulls<ChangelogFilter>(size)
            4 -> arrayOfNulls<ChangelogRenderer>(size)
            5 -> arrayOfNulls<DefaultAutoVersionNameFormatter>(size)
            6 -> arrayOfNulls<ActivityResult>(size)
            7 -> arrayOfNulls<IntentSenderRequest>(size)
            else -> arrayOfNulls<BadgeState.State>(size)
        } as Array<Any?>
    }
}
