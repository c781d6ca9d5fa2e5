package akamai.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProbeInfo {

    @Expose
    @SerializedName("CityName")
    private String cityName;
    @Expose
    @SerializedName("ConnectionType")
    private String connectionType;
    @Expose
    @SerializedName("CountryCode")
    private String countryCode;
    @Expose
    @SerializedName("DNSResolver")
    private String dnsResolver;
    @Expose
    @SerializedName("GeolocationAccuracy")
    private Integer geolocationAccuracy;
    @Expose
    @SerializedName("IPAddress")
    private String ipAddress;
    /**
     * Latitude and longitude are narrowed from double to float when filled, which keeps about
     * seven significant digits.
     */
    @Expose
    @SerializedName("Latitude")
    private Float latitude;
    @Expose
    @SerializedName("Longitude")
    private Float longitude;
    @Expose
    @SerializedName("Platform")
    private String platform;
    @Expose
    @SerializedName("ProbeID")
    private String probeId;
    @Expose
    @SerializedName("Version")
    private String version;


    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public void setGeolocationAccuracy(Integer geolocationAccuracy) {
        this.geolocationAccuracy = geolocationAccuracy;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDnsResolver(String dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
