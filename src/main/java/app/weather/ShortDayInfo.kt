/*
 * Immutable per-day summary of temperature range, date and a symbol number, with every field
 * nullable.
 */
package app.weather

import java.util.Date

class ShortDayInfo(
        val minTemp: Int?,
        val maxTemp: Int?,
        val dayDate: Date?,
        val symbolVarDay: Int?,
) {

    /**
     * Missing values print as null, e.g. ShortDayInfo{minTemp=null, maxTemp=5, ...}.
     */
    override fun toString(): String {
        return "ShortDayInfo{" +
                "minTemp=" + minTemp +
                ", maxTemp=" + maxTemp +
                ", dayDate=" + dayDate +
                ", symbolVarDay=" + symbolVarDay +
                '}'
    }
}
