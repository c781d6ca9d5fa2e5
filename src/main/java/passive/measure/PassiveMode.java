package passive.measure;

/**
 * State of passive collection against the config's expected and maximum collection time.
 */
public class PassiveMode {
    public boolean maxTimeReached;
    public boolean aggressiveLocationRequest;
    public boolean isReadyToSendData;
}
