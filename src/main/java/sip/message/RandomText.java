package sip.message;

import com.bradania.android.sdk.Public.PayloadType;

import java.util.Random;

public class RandomText {

    /**
     * Default payload type value used when none is configured.
     */
    public static final int DEFAULT_PAYLOAD_TYPE = PayloadType.G723_2.getValue();

    /**
     * Returns a random lowercase string whose length lies between minLength and maxLength.
     */
    public static String randomString(int minLength, int maxLength) {
        Random random = new Random();
        // Both bounds are inclusive, e.g. (5, 8) gives 5 to 8 characters; maxLength below
        // minLength makes nextInt throw.
        int length = random.nextInt(maxLength - minLength + 1) + minLength;
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            // nextFloat stays below 1, so values truncate to 97..121, letters 'a' to 'y'.
            buffer[i] = (byte) (int) (random.nextFloat() * 25.0F + 97.0F);
        }
        return new String(buffer);
    }

}
