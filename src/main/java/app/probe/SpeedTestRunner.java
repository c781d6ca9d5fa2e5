/*
 * Runs one speed measurement and returns it as a string of "|key=value" fields. runTest parses
 * options and fetches a list of download URLs. It times DNS resolution of the first URL's host and
 * pings that host for latency, jitter and loss. It then calls measureDownload, which runs one
 * DownloadThread per URL at once and samples their combined byte count. Any failure appends
 * "|RETRY|ERROR=..." to the fields gathered so far.
 */
package app.probe;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import app.speed.probe.DownloadThread;
import app.location.Target;
import app.location.TargetsResponse;
import app.prefs.HostLatency;
import app.prefs.NetworkUtils;
import app.speedcheck.api.ApiClient;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SpeedTestRunner{

    public static String runTest(String data){

        String out = "";

        try
        {
            int pingCount = 3;
            int downTime = 5000;
            String token = "YXNkZmFzZGxmbnNkYWZoYXNkZmhrYWxm";
            int sampleInterval = 100;

            // Options come as "key=value" pairs separated by "|". Unknown keys are ignored, so
            // "pingCount=5|downTime=8000" changes only those two settings. Null input or a
            // non-numeric value throws and is reported through the outer catch.
            String[] parameters = data.split(Pattern.quote("|"));

            for (int c = 0; c < parameters.length; c++)
            {
                if(parameters[c].startsWith("pingCount=")){
                    pingCount = Integer.parseInt(parameters[c].substring(10));
                }else if(parameters[c].startsWith("token=")){
                    token = parameters[c].substring(6);
                }else if(parameters[c].startsWith("downTime=")){
                    downTime = Integer.parseInt(parameters[c].substring(9));
                }else if(parameters[c].startsWith("sampleInterval=")){
                    sampleInterval = Integer.parseInt(parameters[c].substring(15));
                }
            }

            List<Target> targets = null;
            String testserver = null;

            //GET TARGET LIST
            String url = HttpUtils.route("https://api.fast.com/netflix/speedtest/v2?https=true&urlCount=5&token=" + token);

            TargetsResponse targetsResponse = ApiClient.getInstance().probeApi.fetchTargets(url).execute().body();

            // A null response or an empty list ends the run with RETRY before any measurement is
            // made.
            if(targetsResponse != null && !targetsResponse.getTargets().isEmpty()){
                targets = targetsResponse.getTargets();
                // Only the first target's host is used for the DNS and ping steps. The targets
                // list is still fully used for the download.
                testserver = new URL(targets.get(0).getUrl()).getHost();
            }else{
                return out + "|RETRY" + "|ERROR=Empty server list";
            }

            try {
                long s = System.currentTimeMillis();
                InetAddress.getAllByName(testserver);
                // The lookup time is reported only above 5 ms. The success status is added either
                // way.
                long dnsLookup = System.currentTimeMillis() - s;
                if (dnsLookup > 5)
                    out += "|dnsLookup=" + dnsLookup;
                out += "|dnsLookupStatus=success";
            } catch (Exception e) {
                out += "|dnsLookupStatus=fail";
            }

            //SEND PING
            double packetLossWeight = 0.2;
            int pingTimeout = 25;
            PingResult pr = HostLatency.ping(testserver, pingCount, pingTimeout, packetLossWeight);
            List<Float> drr = new ArrayList<>(pr.array);

            List<Float> differences = new ArrayList<>();
            float jitter = 0;
            float previous = -1;
            // Jitter is the mean absolute difference between consecutive ping samples. Samples 20,
            // 30, 25 give differences 10 and 5, and Jitter=7 after int truncation of 7.5. Ping
            // reports the minimum round trip, or -1 with no samples.
            for (Float sample: drr) {
                if (previous != -1) {
                    float f = Math.abs(sample - previous);
                    differences.add(f);
                    jitter += f;
                }
                previous = sample;
            }

            out += "|Ping=" + (drr.isEmpty() ? -1 : (int)pr.min) +
                    "|Jitter=" + (differences.isEmpty() ? -1 : (int)(jitter / differences.size()));
            out += "|PingSamples=" + drr;

            out += "|PacketLoss=" + pr.getPacketLoss();
            out += "|OutOfOrderCount=" + pr.packetsOutOfOrder;
            // The out-of-order count is given as a percentage of pingCount. With pingCount 0 the
            // double division yields NaN or Infinity rather than throwing.
            out += "|PacketDiscard=" + ((pr.packetsOutOfOrder * 100.0) / pingCount);

            //TEST DOWNLOAD
            int startDownloadTimeout = 10000;
            List<Long> samples = new ArrayList<>();
            Double[] speedAndTransfered = measureDownload(targets, samples, downTime, startDownloadTimeout, sampleInterval);
            if (speedAndTransfered != null) {
                out += "|TTFB=" + DownloadThread.getLastDuration();

                // Index 2 is in KiB and longValue truncates it before multiplying. For example,
                // 1500.7 KiB is reported as 1500*1024 = 1536000 bytes.
                out += "|DownloadSpeed=" + speedAndTransfered[0] + "|TotalTimeDownload=" + speedAndTransfered[1].longValue() + "|BytesRead=" + speedAndTransfered[2].longValue() * 1024;

                String list = "";
                try {
                    for (Long sampl : samples)
                    {
                        // Samples are joined with ":" and keep a trailing colon, for example
                        // "8000:9500:".
                        list += sampl + ":";
                    }
                }catch (Exception e){
                    EDebug.l(e);
                }

                if(!list.isEmpty())
                    out += "|DownloadSamples=" + list;
            }else{
                out = out + "|RETRY" + "|ERROR=DownloadTest";
            }
        }
        catch (Exception e)
        {
            out = out + "|RETRY" + "|ERROR=" + e.getMessage();
            EDebug.l(e);
        }

        return out;
    }

    /**
     * Returns {speed in Mbit/s, elapsed ms since sampling began, total KiB}. It returns null when
     * there are no targets, when no thread receives data within startDownloadTimeout ms, or when
     * sampling throws. Every return path that follows thread start flags all threads complete
     * first.
     */
    public static Double[] measureDownload(List<Target> targets, List<Long> samples, int downTime, int startDownloadTimeout, int sampleInterval) {
        if(targets == null || targets.isEmpty())
            return null;

        int connectionNumber = targets.size();
        DownloadThread connections[] = new DownloadThread[connectionNumber];
        for (int i = 0; i < connectionNumber; i++)
        {
            connections[i] = new DownloadThread(i, targets.get(i).getUrl());
        }

        for (int i = 0; i < connectionNumber; i++)
        {
            connections[i].start();
        }

        // Deadline for the first byte. The wait loop below polls without sleeping until any thread
        // reports data or this time passes.
        long is = System.currentTimeMillis() + startDownloadTimeout;
        boolean isDownloadAvailable = false;

        // wait until any connection has received data, or give up after the start timeout
        while (!isDownloadAvailable)
        {
            for (int i = 0; i < connectionNumber; i++)
            {
                if (connections[i].getBytesRead() != 0) {
                    isDownloadAvailable = true;
                    break;
                }
                if (System.currentTimeMillis() > is)
                {
                    for (int j = 0; j < connectionNumber; j++)
                        connections[j].complete = Boolean.TRUE;

                    return null;
                }
            }
        }

        // The sampling clock starts only once data is flowing, so connection setup time is not
        // counted in the elapsed time.
        long s = System.currentTimeMillis();
        long lastT = s;
        long lastB = 0;
        long bytes;
        long elapsedTime;
        long speed;
        double dr = 0;

        long currT;
        boolean finished;

        while (true)
        {
            try
            {
                NetworkUtils.sleep(sampleInterval);
                currT = System.currentTimeMillis();
                bytes = 0;
                finished = true;
                for (int i = 0; i < connectionNumber; i++)
                {
                    finished = finished && connections[i].isFinished();
                    bytes += connections[i].getBytesRead();
                }
                elapsedTime = currT - s;
                    // Bytes*8 per millisecond equals kbit/s. With sampleInterval 0, a zero time
                    // difference divides by zero, which the catch turns into a null result.
                    speed = (bytes * 8  / elapsedTime);
                        // Adds the rate over just this interval, also in kbit/s. The interval is
                        // measured from the previous tick's time and byte count.
                        samples.add(((bytes - lastB) * 8) / (currT - lastT));
                        long aCurSpeed = 0;
                        for (int i = 0; i < samples.size(); i++)
                            aCurSpeed += samples.get(i);
                        aCurSpeed /= samples.size();
                        // The reported speed is the larger of the overall average and the mean of
                        // the interval samples. An overall 8000 with samples 6000 and 12000 (mean
                        // 9000) gives 9000, so dr = 9.0 Mbit/s.
                        speed = Math.max(speed, aCurSpeed);
                        dr = ((double)speed / 1000);

                // Stops after downTime ms or once every thread is finished. The sample for that
                // final tick has already been added.
                if ((elapsedTime >= downTime) || finished)
                    break;

                lastT = currT;
                lastB = bytes;

            }
            catch (Exception e)
            {
                for (int i = 0; i < connectionNumber; i++)
                    connections[i].complete = Boolean.TRUE;
                return null;
            }
        }

        // Takes a final byte tally after sampling ends, then flags each thread complete.
        bytes = 0;
        for (int i = 0; i < connectionNumber; i++)
        {
            bytes += connections[i].getBytesRead();
            connections[i].complete = Boolean.TRUE;
        }

        // The elapsed time is taken at return, so it includes the final tally.
        return new Double[]{dr, System.currentTimeMillis() - (s * 1.0), bytes / 1024.0};
    }
}
