/*
 * Gson target for an IP lookup reply, holding city and the unparsed loc string; both stay null
 * when the keys are absent.
 */
package app.weather

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class IpInfoResponse {
    @SerializedName("city")
    @Expose
    var city: String? =null
        private set

    @SerializedName("loc")
    @Expose
    var loc: String? =null
        private set

    /**
     * Missing values print literally, e.g. IpInfoResponse(city=null, loc=null).
     */
    override fun toString(): String {
        return "IpInfoResponse(city=$city, loc=$loc)"
    }


}
