/*
 * Boxed public fields, so each value is null until it is set.
 */
package app.location;

public class SampleValues {
    public Double maxSpeed;
    public Double minSpeed;
    public Double avgSpeed;
    public Integer sampleCount;
    public Integer errorCount;
    public Integer retryCount;
    public Double ratio;
}
