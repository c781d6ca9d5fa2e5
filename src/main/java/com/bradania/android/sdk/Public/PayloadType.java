package com.bradania.android.sdk.Public;

/**
 * Voice codecs for the VoIP test: RTP payload type value, sample rate, bits per sample and
 * packet interval.
 */
public enum PayloadType {
    PCMU(0, 8000, 8f, 20),
    G723_2(4, 8000, 0.8f, 30),
    PCMA(8, 8000, 8f, 20),
    G729(18, 8000, 1f, 20);

    private final int value;
    private final int sampleRate;
    private final float bitsPerSample;
    private final long delayMs;

    PayloadType(int value, int sampleRate, float bitsPerSample, long delayMs) {
        this.value = value;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.delayMs = delayMs;
    }

    public int getValue() {
        return value;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public float getBitsPerSample() {
        return bitsPerSample;
    }

    public long getDelayMs() {
        return delayMs;
    }

    /**
     * Returns null for a value no codec has.
     */
    public static PayloadType getByCodecValue(int value) {
        for (PayloadType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
