/*
 * Helpers that read registration inputs: the country code, the device id and the realm carried in
 * an API key. An empty or missing value gives null with a warning. getCountryCode and decodeKey
 * also turn any thrown error into null, while getDeviceId lets exceptions through.
 */
package wps.api;

import codec.Codec;
import config.ConfigSource;
import country.CountryResolver;
import device.DeviceInfo;
import logging.Log2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class RegistrationUtils {
    private static final Log2 log = Log2.getLogger("WPS.API.RegistrationUtils");

    public static String getCountryCode(ConfigSource context) {
        try {
            CountryResolver resolver = CountryResolver.forConfig(context);
            String cc = resolver.resolve();
            if (cc != null && cc.length() != 0) {
                return cc;
            } else {
                log.warn("country code is unavailable");
                return null;
            }
        } catch (Throwable e) {
            log.error("failed to retrieve country code", e);
            return null;
        }
    }

    /**
     * Decodes the key bytes with Codec, inflates them and reads up to 512 bytes as tab-separated
     * text. Only exactly three fields with a first field of "1" yield a result, the third field.
     * For example, "1<TAB>x<TAB>realm" returns "realm", while two fields or a first field of "2"
     * give null.
     */
    public static String decodeKey(String key) {
        try {
            byte[] coded = Codec.getInstance().decode(key.getBytes());
            byte[] buffer = new byte[512];
            InputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(coded));

            String result;
            try {
                // A single read is made, so only the bytes returned by that first call are parsed;
                // an empty stream yields null.
                int length = inputStream.read(buffer);
                if (length != -1) {
                    String plainText = new String(buffer, 0, length);
                    String[] param = plainText.split("\t");
                    if (param.length != 3) {
                        return null;
                    }

                    if (param[0].equals("1")) {
                        return param[2];
                    }

                    return null;
                }

                result = null;
            } finally {
                inputStream.close();
            }

            return result;
        } catch (Throwable e) {
            log.warn("failed to decode key", e);
            return null;
        }
    }

    public static String getDeviceId(ConfigSource context) {
        DeviceInfo devices = DeviceInfo.getInstance();
        String deviceId = devices.getId(context);
        if (deviceId != null && deviceId.length() != 0) {
            return deviceId;
        } else {
            log.warn("bad device ID");
            return null;
        }
    }
}
