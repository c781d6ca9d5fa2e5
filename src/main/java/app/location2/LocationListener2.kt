/*
 * Callback contract for location updates, with a separate path for nullable error messages.
 */
package app.location2

import android.location.Location

interface LocationListener2 {
    fun onError(s: String?)
    fun onLocationChanged(location: Location)
}
