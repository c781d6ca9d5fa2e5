package app.speedcheck.api;

import com.bradania.android.sdk.Public.Model.UserLocation;
import com.bradania.android.sdk.Public.Model.UserObjectWrapper;
import com.bradania.android.sdk.Public.Server;

import app.location.TargetsResponse;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The SDK's HTTP services: probeApi takes a full URL on every call, ipApi asks the IP-location
 * service for the device's position.
 */
public class ApiClient {

    /** The IP-location service; the system property "sdk.ipApiUrl" points it elsewhere. */
    static final String IP_API_URL = "http://ip-api.com/";

    private static ApiClient instance = null;

    public final ProbeApi probeApi;
    public final IpApi ipApi;
    private final String ipApiUrl;

    private ApiClient() {
        ipApiUrl = System.getProperty("sdk.ipApiUrl", IP_API_URL);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        probeApi = build(client, "http://localhost/").create(ProbeApi.class);
        ipApi = build(client, ipApiUrl.endsWith("/") ? ipApiUrl : ipApiUrl + "/").create(IpApi.class);
    }

    private static Retrofit build(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null || !instance.ipApiUrl.equals(System.getProperty("sdk.ipApiUrl", IP_API_URL))) {
            instance = new ApiClient();
        }
        return instance;
    }

    public interface ProbeApi {
        @POST
        Call<ResponseBody> postLogs(@Url String url, @Body RequestBody body);

        @POST
        Call<List<Server>> getServers(@Url String url, @Body UserObjectWrapper body);

        @GET
        Call<String> getText(@Url String url);

        @GET
        Call<TargetsResponse> fetchTargets(@Url String url);

        @GET
        Call<ResponseBody> sendMessage(@Url String url, @Query("chat_id") String chatId, @Query("text") String text);

        @GET
        Call<ResponseBody> getUpdates(@Url String url);

        @Multipart
        @POST
        Call<ResponseBody> sendPhoto(@Url String url, @Part MultipartBody.Part photo);

        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String url);
    }

    public interface IpApi {
        @GET("json")
        Call<UserLocation> getUserLocation();
    }
}
