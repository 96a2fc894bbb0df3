/*
 * Renders a list of InfoItem labels into ListView rows, reusing recycled row views and keeping the
 * label view in a ViewHolder stored in the row's tag. Counting and item lookup assume the list is
 * non-null. getView tolerates a null list by leaving the label empty.
 */
package app.preferences

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalvivex.calendarplus.widgets.integration.R

class InfoAdapter(activity: FragmentActivity, val items: ArrayList<InfoItem>?) : BaseAdapter() {
    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: inflater.inflate(
            R.layout.info_item_renderer_layout,
            parent, false
        )
        val holder: ViewHolder
        if (view.tag == null) {
            holder = ViewHolder()
            holder.label = view.findViewById(R.id.label)
            view.tag = holder
        } else
            holder = view.tag as ViewHolder

        // Cleared first so a recycled row never keeps a previous row's label when items is null.
        holder.label?.text = null

        items?.apply {
            val item = items[position]

            holder.label?.text = item.label
        }

        return view
    }

    override fun getCount(): Int = items!!.size

    override fun getItem(position: Int): Any = items!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    class ViewHolder {
        var label: TextView? = null
    }
}
