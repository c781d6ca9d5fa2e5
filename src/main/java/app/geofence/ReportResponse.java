package app.geofence;

/**
 * The logger's answer to a debug report.
 */
public class ReportResponse {

    private final int statusCode;

    public ReportResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
