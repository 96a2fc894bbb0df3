package parcel

import android.os.Parcel
import android.os.Parcelable
import com.jalvivex.core.presentation.ui.monthbyweek.wizard.WizardDTO

/**
 * Rebuilds a [WizardDTO] from a Parcel, reading its fields in the order writeToParcel wrote them.
 * [kind] is the type number the DTO names its creator by.
 */
class WizardDtoCreator(val kind: Int) : Parcelable.Creator<WizardDTO> {
    override fun createFromParcel(parcel: Parcel): WizardDTO = WizardDTO(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
    )

    override fun newArray(size: Int): Array<WizardDTO?> = arrayOfNulls(size)
}
