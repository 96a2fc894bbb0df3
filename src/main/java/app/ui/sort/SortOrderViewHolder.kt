/*
 * Keeps a sort row's label and direction spinner, found once at creation so each bind reuses them.
 */
package app.ui.sort

import android.view.View
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalvivex.core.presentation.ui.R

class SortOrderViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val criteriaText: TextView = view.findViewById(R.id.criteria)
    val orderSpinner: Spinner = view.findViewById(R.id.orderSpinner)
}
