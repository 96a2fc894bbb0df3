/*
 * Carries the wizard's display settings across a Parcel. writeToParcel writes the six numeric
 * fields in declared order, with the Boolean as 1 or 0, and then the nullable string. Whatever
 * CREATOR uses to read them back must read in this same order.
 */
package com.jalvivex.core.presentation.ui.monthbyweek.wizard

import android.os.Parcel
import android.os.Parcelable
import parcel.WizardDtoCreator

data class WizardDTO(
    val viewDirection: Int,
    val drawTimedEventsAsAllDay: Boolean,
    val eventTextSize: Int,
    val dateTextSize: Int,
    val timedEventTextColor: Int,
    val wordWrapOption: Int,
    val calendarPriorities: String?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel values have no names, so reordering or adding a write here changes what every later
     * read gets.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.viewDirection)
        dest.writeInt(if (this.drawTimedEventsAsAllDay) 1 else 0)
        dest.writeInt(this.eventTextSize)
        dest.writeInt(this.dateTextSize)
        dest.writeInt(this.timedEventTextColor)
        dest.writeInt(this.wordWrapOption)
        dest.writeString(this.calendarPriorities)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WizardDTO> = WizardDtoCreator(4)
    }
}
