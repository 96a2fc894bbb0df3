/*
 * Tracks the selected chip ids of a ChipGroup in the selectedIds set and keeps the chip views'
 * checked state in step with it. check and uncheck change that set and the views together. In
 * single selection, check first unchecks the chip that checkedChips holds under getFirstCheckedId.
 * getCheckedIds reads the set back in layout order, and notifySelectionChanged reports to a
 * listener reached through callback.
 */
package app.filter

import android.content.Context
import app.callbacks.DatabaseCallback
import app.chips.ChipGroupListener
import app.common.ChipGroupHolder
import app.views.ChipView
import com.google.android.material.chip.ChipGroup
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Maintains selection of chips inside a chip group.
 */
class ChipSelection {
    val checkedChips: Any
    val selectedIds: Serializable?

    var callback: Any? = null

    var singleSelection = false
    var selectionRequired = false

    constructor() {
        checkedChips = HashMap<Int, ChipView>()
        selectedIds = HashSet<Int>()
    }

    // The same fields hold the context, the database name and its open callback here.
    constructor(
        context: Context,
        name: String?,
        callback: DatabaseCallback,
        singleSelection: Boolean,
        selectionRequired: Boolean
    ) {
        this.checkedChips = context
        this.selectedIds = name
        this.callback = callback
        this.singleSelection = singleSelection
        this.selectionRequired = selectionRequired
    }

    /**
     * Returns the ids of the selected chips in the order they appear in the ChipGroup.
     */
    fun getCheckedIds(chipGroup: ChipGroup): ArrayList<Int> {
        // The selection methods cast these fields to HashSet and HashMap, so they need the no-arg
        // constructor; on an object built with the other constructor these casts throw.
        val selectedIdsClone = HashSet(selectedIds as HashSet<Int>)
        val checkedIdsInOrder = ArrayList<Int>()
        // Walking the children in layout order gives display order and skips children that are not
        // ChipView: children 4, 9, 2 with selection {2, 4} give [4, 2].
        for (index in 0 until chipGroup.childCount) {
            val chip = chipGroup.getChildAt(index)
            if (chip is ChipView && selectedIdsClone.contains(chip.id)) {
                checkedIdsInOrder.add(chip.id)
            }
        }
        return checkedIdsInOrder
    }

    fun check(chip: ChipView): Boolean {
        val id: Int = chip.id
        val selected = selectedIds as HashSet<Int>
        var changed: Boolean

        when {
            // If the id is already selected, the view is left alone and false is returned.
            selected.contains(id) -> {
                changed = false
            }

            else -> {
                // Outside single selection the lookup uses -1. In single selection, the chip
                // stored under the current id is unchecked without enforcing selection-required,
                // so checking chip 7 turns selection {5} into {7}, provided chip 5 is in
                // checkedChips.
                val checkedChip = (checkedChips as HashMap<Int, ChipView>)[getFirstCheckedId()]
                checkedChip?.let { uncheck(it, false) }
                changed = selected.add(id)
                if (!chip.isChecked) chip.isChecked = true
            }
        }

        return changed
    }

    fun uncheck(chip: ChipView, enforceSelectionRequired: Boolean): Boolean {
        val id: Int = chip.id
        val selected = selectedIds as HashSet<Int>
        val changed: Boolean

        when {
            selected.contains(id) -> {
                when {
                    // Only the parameter turns this on, not the selectionRequired field:
                    // uncheck(chip 3, true) with selection {3} keeps 3, re-checks the view and
                    // returns false.
                    enforceSelectionRequired &&
                            selected.size == 1 &&
                            selected.contains(id) -> {
                        changed = false
                        chip.isChecked = true
                    }

                    else -> {
                        changed = selected.remove(id)
                        if (chip.isChecked) chip.isChecked = false
                    }
                }
            }

            else -> {
                changed = false
            }
        }

        return changed
    }

    /**
     * Returns the first selected item, which is used in SINGLE Selection.
     */
    fun getFirstCheckedId(): Int {
        return when {
            singleSelection && (selectedIds as HashSet<Int>).isNotEmpty() ->
                (selectedIds as HashSet<Int>).iterator().next()

            else -> -1
        }
    }

    fun notifySelectionChanged() {
        // A null callback makes the method do nothing; a non-null one that is not a
        // ChipGroupHolder throws ClassCastException.
        val holder = callback as ChipGroupHolder?
        if (holder != null) {
            HashSet(selectedIds as HashSet<Int>)
            val chipGroup = holder.chipGroup as ChipGroup
            val listener = chipGroup.w
            if (listener != null) {
                chipGroup.x.getCheckedIds(chipGroup)
                val listenerGroup = (listener as ChipGroupListener).chipGroup as ChipGroup
                if (listenerGroup.x.singleSelection) {
                    (listener as ChipGroupListener).listener.onCheckedChanged(listenerGroup, listenerGroup.checkedChipId)
                }
            }
        }
    }
}
