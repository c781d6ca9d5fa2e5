package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.Location;
import com.google.gson.annotations.SerializedName;

/**
 * One speed-test server of the server list, as Gson reads it.
 */
public class Server {
    public String Domain;
    public String UserISP;
    @SerializedName("Location")
    public Location Location_2 = new Location();

    public Server() {
    }
}
