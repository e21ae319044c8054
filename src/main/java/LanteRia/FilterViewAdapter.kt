/*
 * Lists every PhotoFilter in a strip, turns each enum name into a readable label and reports taps
 * through FilterListener.
 */
package LanteRia

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ja.burhanrashid52.photoeditor.PhotoFilter
import java.util.Locale

/**
 * The filter strip: one entry per PhotoFilter, named after it ("BLACK_WHITE" shows "Black white");
 * a tap reports the filter.
 */
class FilterViewAdapter(private val filterListener: FilterListener) :
    RecyclerView.Adapter<FilterViewAdapter.FilterHolder>() {

    /**
     * The order and count come straight from the library enum.
     */
    private val filters = PhotoFilter.values()

    override fun getItemCount(): Int = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        return FilterHolder(TextView(parent.context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        // Underscores become spaces and everything goes lower case, then only the first letter is
        // raised. Locale.ROOT keeps the result the same in every device language.
        holder.name.text = filters[position].name.replace('_', ' ').lowercase(Locale.ROOT)
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
        holder.name.setOnClickListener { filterListener.onFilterSelected(filters[position]) }
    }

    class FilterHolder(val name: TextView) : RecyclerView.ViewHolder(name)
}
