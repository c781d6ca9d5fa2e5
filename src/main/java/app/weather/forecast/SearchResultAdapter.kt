/*
 * Lists place search results as tappable rows showing each object's "place_name". The adapter
 * works directly on the ArrayList it is given, so replaceItems and clearItems also change the
 * caller's list. A tap passes the whole JsonObject to the callback.
 */
package app.weather.forecast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bradania.bh.weather.R
import com.google.gson.JsonObject

class SearchResultAdapter(
    private val context: Context,
    private val items: ArrayList<JsonObject>,
    private val onItemClickListener: ((JsonObject) -> Unit)
) : RecyclerView.Adapter<SearchResultAdapter.SearchViewHolder>() {


    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cityNameView: TextView = view.findViewById(R.id.tv_cityname)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        return SearchViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_item_search, parent, false
            )
        )
    }

    /**
     * The list is replaced in place rather than reassigned, which keeps the list shared with the
     * caller. notifyDataSetChanged then rebinds every visible row.
     */
    fun replaceItems(newList: ArrayList<JsonObject>) {
        items.clear()
        items.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val item = items[position]

        // get the city name from the "place_name" field
        if (item.has("place_name")) {
            val cityName = item.get("place_name").asString
            holder.cityNameView.text = cityName
        } else {
            holder.cityNameView.text = "N/A"
        }

        // The listener is set again on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClickListener(item)
        }

    }
}
