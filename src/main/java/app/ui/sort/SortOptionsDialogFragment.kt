package app.ui.sort

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.actions.DragReorderCallback

import app.calendar.data.SortOptionsParser

import com.jalvivex.core.presentation.ui.R

import sorting.SortItem

import alert.AlertDialogParams

import dialogs.AlertDialogBuilder

import holders.ChipGroupHolder

import storage.DataStore

import locator.ServiceLocator

import app.calendar.render.KoinResolver

import recycler.ItemTouchHelper

import config.AdConfigProvider

class SortOptionsDialogFragment: DialogFragment(), AdConfigProvider {

  private lateinit var dialogView: View
  lateinit var adapter: SortOptionsAdapter

  /**
   * When null, button clicks report nothing.
   */
  var listener: ChipGroupHolder? = null

  /**
   * When null, the dialog starts from the parser's default options.
   */
  var items: List<SortItem>? = null

  /**
   * Resolved on first use only, which happens when no items were supplied.
   */
  private val defaultItems = lazy(LazyThreadSafetyMode.SYNCHRONIZED, KoinResolver(this, 1))

  override val dependencies: DataStore
    get() = ServiceLocator.current()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Use the Builder class for convenient dialog construction
    val builder =
        AlertDialogBuilder(requireActivity())
            .setTitle(R.string.event_sort_option_dialog_title)
    val inflater = layoutInflater
    // Inflated with no parent because the dialog does not exist yet to attach it to.
    dialogView =
        inflater.inflate(R.layout.event_sort_dialog_layout, null)
    val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(requireContext())
    val adapterItems = items ?: (defaultItems.value as SortOptionsParser).defaultSortOptions()
    // Must be set here because the OK click reads adapter.items.
    adapter = SortOptionsAdapter(adapterItems)
    recyclerView.adapter = adapter
    val callback = DragReorderCallback(this)
    val helper = ItemTouchHelper(callback)
    // The touch helper acts on the same list the OK click encodes.
    helper.attachToRecyclerView(recyclerView)
    (builder.params as AlertDialogParams).view = dialogView
    // Cancel has no listener, so it only closes the dialog. The neutral button hands null to the
    // listener, and OK hands the encoded order.
    builder
      .setPositiveButton(android.R.string.ok, SortDialogClickListener(this, 0))
      .setNegativeButton(android.R.string.cancel, null)
      .setNeutralButton(com.jalvivex.core.shared.R.string.default_label,
        SortDialogClickListener(this, 1))
    return builder.create()
  }
}
