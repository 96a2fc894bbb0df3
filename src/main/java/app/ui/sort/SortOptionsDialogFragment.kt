/*
 * Builds the sort order dialog as a RecyclerView of SortItem rows, taken from items or, when that
 * is null, from the defaults of a SortOptionsParser fetched from the DataStore. An ItemTouchHelper
 * driven by DragReorderCallback lets rows be dragged into a new order. OK and the neutral default
 * button both go through SortDialogClickListener, which reads adapter and listener back from this
 * fragment, while cancel only closes the dialog.
 */
package app.ui.sort

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.actions.DragReorderCallback

import app.calendar.data.SortOptionsParser

import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.sort.SortItem
import app.store.DataStore

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.core.presentation.ui.R

/**
 * The event sort order dialog: the sort criteria in their order, each with its direction; rows are
 * dragged to reorder them.
 */
class SortOptionsDialogFragment: DialogFragment(), AdConfigProvider {

  private lateinit var dialogView: View
  /**
   * Assigned only in onCreateDialog, so reading it before the dialog is created throws; the button
   * handlers rely on that order.
   */
  lateinit var adapter: SortOptionsAdapter

  /**
   * Told the chosen order (null for the default); when null, button clicks report nothing.
   */
  var listener: ((String?) -> Unit)? = null

  /**
   * The order to show, read only in onCreateDialog, so it must be set before the dialog is created
   * to take effect.
   */
  var items: List<SortItem>? = null

  private val defaultItems = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<SortOptionsParser>() }

  override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Use the Builder class for convenient dialog construction
    val builder =
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.event_sort_option_dialog_title)
    val inflater = layoutInflater
    dialogView =
        inflater.inflate(R.layout.event_sort_dialog_layout, null)
    val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(requireContext())
    // The rows are copied into a new mutable list, so reordering and direction changes made in the
    // dialog leave items itself untouched.
    val adapterItems = items ?: (defaultItems.value as SortOptionsParser).defaultSortOptions()
    adapter = SortOptionsAdapter(adapterItems.toMutableList())
    recyclerView.adapter = adapter
    val callback = DragReorderCallback(this)
    val helper = ItemTouchHelper(callback)
    helper.attachToRecyclerView(recyclerView)
    builder.setView(dialogView)
    builder
      .setPositiveButton(android.R.string.ok, SortDialogClickListener(this, 0))
      .setNegativeButton(android.R.string.cancel, null)
      .setNeutralButton(com.jalvivex.core.shared.R.string.default_label,
        SortDialogClickListener(this, 1))
    return builder.create()
  }
}
