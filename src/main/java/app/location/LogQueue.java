package app.location;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Log lines waiting for the log writer to send them. */
public class LogQueue {
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public void add(String line) {
        lines.offer(line);
    }

    /** The next line, or null when none arrives within timeoutMs. */
    public String poll(long timeoutMs) throws InterruptedException {
        return lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
