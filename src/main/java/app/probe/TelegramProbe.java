package app.probe;

import android.content.Context;

import app.speed.probe.ContentLengthUploadThread;
import app.prefs.HostLatency;
import app.speedcheck.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class TelegramProbe {
    public static String runTelegramTest(Context context, String ip){
        long startTime;
        long endTime;
        String result = "";
        try
        {
            String botkey = "bot<TELEGRAM_BOT_TOKEN>";
            String chatId = "<TELEGRAM_CHAT_ID>";
            String apiURL = HttpUtils.route("https://api.telegram.org");
            result += "|TgConnectTime=" + HostLatency.connectTime("api.telegram.org");

            String messageString;
            {
                messageString = ContentLengthUploadThread.randomPayload(1024);
                String url = String.format("%s/%s/sendMessage", apiURL, botkey);
                startTime = System.currentTimeMillis();
                ApiClient.getInstance().probeApi.sendMessage(url, chatId, messageString).execute().body().bytes();
                endTime = System.currentTimeMillis();
                result += "|TgMessageSendTime=" + (endTime - startTime);
            }
            {
                String url = String.format("%s/%s/getUpdates", apiURL, botkey);
                startTime = System.currentTimeMillis();
                ApiClient.getInstance().probeApi.getUpdates(url).execute().body().bytes();
                endTime = System.currentTimeMillis();
                result += "|TgMessageReceiveTime=" + (endTime - startTime);
            }
            {
                // Create a 1 MB placeholder file once and reuse it for the upload.
                File file = new File(context.getExternalFilesDir(null), "TELEGRAM_IMAGE.jpg");
                if(!file.exists()){
                    try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
                        ps.print(ContentLengthUploadThread.randomPayload(1024*1024));
                    }
                }

                RequestBody reqFile = RequestBody.create(MediaType.get("image/*"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), reqFile);
                String url = String.format("%s/%s/sendPhoto?chat_id=%s", apiURL, botkey, chatId);
                startTime = System.currentTimeMillis();
                ApiClient.getInstance().probeApi.sendPhoto(url, body).execute().body().bytes();
                endTime = System.currentTimeMillis();
                result += "|TgMediaSendTime=" + (endTime - startTime);
            }
            {
                String url = String.format("%s/file/%s/photos/file_0.jpg", apiURL, botkey);
                startTime = System.currentTimeMillis();
                ApiClient.getInstance().probeApi.downloadFile(url).execute().body().bytes();
                endTime = System.currentTimeMillis();
                result += "|TgMediaReceiveTime=" + (endTime - startTime);
            }
            result += "|TestStatus=OK";
        }
        catch (Exception ex) {
            result += "|TestStatus=ERROR";
        }
        return result;
    }
}
