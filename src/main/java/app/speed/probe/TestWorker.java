package app.speed.probe;

/**
 * Interface for upload worker threads running the speed test
 */
public interface TestWorker {
    /**
     * Common control surface for upload workers, polled by whoever coordinates them.
     */
    long getSentBytes();

    void setStartFlag(boolean startFlag);

    boolean isDone();

    void markFailed();

    boolean isConnected();

    Thread.State getState();

    void start();

}
