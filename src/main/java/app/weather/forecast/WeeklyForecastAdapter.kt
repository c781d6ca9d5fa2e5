/*
 * Shows one row per upcoming day, with the weekday and date, the min and max temperatures, and a
 * weather icon. The list is filtered once in init, and rows are bound from that filtered copy
 * only.
 */
package app.weather.forecast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.state.AppState
import app.weather.ShortDayInfo
import com.bradania.bh.weather.R
import java.text.SimpleDateFormat
import java.util.ArrayList

class WeeklyForecastAdapter(
    private val context: Context,
    list: List<ShortDayInfo>
) : RecyclerView.Adapter<WeeklyForecastAdapter.WeeklyViewHolder>() {

    /**
     * Set once in init. Later changes to the list passed to the constructor do not affect it.
     */
    private val dailyForecasts: List<ShortDayInfo>

    private val dayFormat = SimpleDateFormat(
        "EEEE",
        AppState.locale
    )
    private val dateFormat = SimpleDateFormat(
        "dd MMMM",
        AppState.locale
    )


    /**
     * Index 0 is always skipped, and so is any entry whose symbolVarDay is null. For example, 8
     * entries with index 3 lacking a symbol give 6 rows, from indexes 1, 2 and 4 to 7.
     */
    init {
        val filtered = ArrayList<ShortDayInfo>()
        for (i in 1 until list.size) {
            if (list[i].symbolVarDay != null) filtered.add(list[i])
        }
        dailyForecasts = filtered
    }

    override fun getItemCount(): Int {
        return dailyForecasts.size
    }

    override fun onBindViewHolder(holder: WeeklyViewHolder, position: Int) {
        if (dailyForecasts.isEmpty()) return

        val item = dailyForecasts[position]

        // trimIndent drops the blank first and last lines and the shared indent, which leaves two
        // lines such as "Friday" and "14 June".
        val dateText = """
            ${dayFormat.format(item.dayDate)}
            ${dateFormat.format(item.dayDate)}
            """.trimIndent()

        holder.dateView.text = dateText

        val temperatureContentDescription = context.getString(R.string.temperatureShortWeek_template)
        holder.tempView.text = String.format(temperatureContentDescription, item.minTemp, item.maxTemp)

        if (item.symbolVarDay != null) {
            holder.weatherIconView.visibility = View.VISIBLE
            // symbolVarDay is passed to setImageResource, so it must hold a drawable resource id.
            holder.weatherIconView.setImageResource(
                item.symbolVarDay
            )
        } else {
            holder.weatherIconView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeeklyViewHolder {
        return WeeklyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_weekly_forecast_list, parent, false
            )
        )
    }

    inner class WeeklyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = view.findViewById(R.id.textView_date)
        val tempView: TextView = view.findViewById(R.id.textView_temp)
        val weatherIconView: ImageView = view.findViewById(R.id.imageView_weatherIcon)
    }
}
