/*
 * Shows hourly forecast entries as RecyclerView rows, each with a time, temperature, wind arrow
 * and speed, weather text and icon. A date header is shown only on rows that start a new day. The
 * input list is filtered once at construction. Each bind parses the entry's UTC timestamp into a
 * shared Calendar and then reuses that Calendar to parse the previous entry. Because of this, the
 * Calendar and currentDate hold values left over from the last bind, and each bind must set them
 * before reading them.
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
import app.weather.forecast2.TimeseriesEntry
import com.bradania.bh.weather.R
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class HourlyForecastAdapter(private val context: Context, list: List<TimeseriesEntry>) :
    RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder>() {

    /**
     * The rows are built from this filtered copy, so positions refer to it and not to the list
     * passed in.
     */
    private val forecasts: List<TimeseriesEntry> = CommonUtils.filterValidPeriods(list)
    /**
     * This is a field, not a local. If parsing fails, it still holds the previous bind's date, and
     * that row shows the earlier time.
     */
    private var currentDate: Date? = null
    /**
     * The 'Z' in the pattern is a literal, so the UTC zone must be set explicitly. Without it,
     * timestamps would be read as device-local time.
     */
    private val inputFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        AppState.locale
    ).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val dayFormat = SimpleDateFormat("EEEE dd MMMM yyyy", AppState.locale)
    private val timeFormat = SimpleDateFormat("HH:mm", AppState.locale)
    private val calendar = Calendar.getInstance()

    /**
     * This is reset to -1 on every bind. DAY_OF_MONTH is never -1, so the first row always differs
     * and shows its header.
     */
    private var previousDay = 0

    override fun getItemCount(): Int {
        return forecasts.size
    }

    override fun onBindViewHolder(holder: HourlyViewHolder, position: Int) {
        if (forecasts.isEmpty()) {
            return
        }

        val item = forecasts[position]

        try {
            currentDate = inputFormat.parse(item.time)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }

        currentDate?.let { calendar.timeInMillis = it.time }
        holder.dateView.text = dayFormat.format(calendar.time)

        // The day is taken in the Calendar's default zone, the same zone dayFormat uses. For
        // example, "2024-06-14T23:00:00Z" read at UTC+2 counts as the 15th.
        val currentDay = calendar[Calendar.DAY_OF_MONTH]

        val dateText = try {
            timeFormat.format(calendar.time)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            ""
        }
        holder.timePeriodView.text = dateText

        previousDay = -1

        // This overwrites the shared Calendar with the previous entry's time. Everything that
        // needs the current time must be read before this point. For example, 23:00 on the 14th
        // followed by 00:00 on the 15th gives 15 versus 14, so the header is shown. If the
        // previous entry fails to parse, the Calendar keeps the current time and the header is
        // hidden.
        if (position != 0) {
            try {
                calendar.time = inputFormat.parse(forecasts[position - 1].time)
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
            }

            previousDay = calendar[Calendar.DAY_OF_MONTH]
        }

        if (currentDay != previousDay) {
            holder.dateView.visibility = View.VISIBLE
        } else {
            holder.dateView.visibility = View.GONE
        }

        val tempTemplate = context.getString(R.string.temperature_template)
        // toInt drops the fraction toward zero, so 3.7 shows as 3 and -0.6 shows as 0.
        holder.tempView.text = String.format(
            tempTemplate,
            item.data?.instant?.details?.airTemperature?.toInt()
        )

        if (item.data?.instant?.details?.windFromDirection != null) {
            holder.windArrowView.visibility = View.VISIBLE
            CommonUtils.setArrowDirection(
                holder.windArrowView,
                item.data?.instant?.details?.windFromDirection!!
            )
        } else {
            // INVISIBLE keeps the arrow's space in the layout, so the speed column stays aligned.
            // The icon below uses GONE and gives up its space.
            holder.windArrowView.visibility = View.INVISIBLE
        }

        val windSpeedTemplate = context.getString(R.string.windSpeed_template)
        holder.windSpeedView.text = String.format(
            windSpeedTemplate,
            item.data?.instant?.details?.windSpeed
        )

        val periodText = CommonUtils.getPeriodText(item)
        holder.weatherStateView.text = CommonUtils.getYrNoTextFromResources(context, periodText)

        val resId = CommonUtils.getDrawableResourceId(context, periodText)

        if (resId != null) {
            holder.weatherIconView.visibility = View.VISIBLE
            holder.weatherIconView.setImageResource(resId)
        } else {
            holder.weatherIconView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HourlyViewHolder {
        return HourlyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_hourly_forecast_list, parent, false
            )
        )
    }

    inner class HourlyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = view.findViewById(R.id.textView_date)
        val timePeriodView: TextView = view.findViewById(R.id.textView_timePeriod)
        val tempView: TextView = view.findViewById(R.id.textView_temp)
        val weatherStateView: TextView = view.findViewById(R.id.textView_weatherState)
        val windSpeedView: TextView = view.findViewById(R.id.textView_windSpeedVal)
        val weatherIconView: ImageView = view.findViewById(R.id.imageView_weatherIcon)
        val windArrowView: ImageView = view.findViewById(R.id.imageView_windArrow)
    }
}
