/*
 * Returns the value when it lies in -120..-24 (RSRP) or 0..4 (level), and null otherwise.
 */
package app.prefs;

public class RsrpValidator {

    public static Integer validateRsrp(int val){
        return (val < -120 || val > -24) ? null : val;
    }

    public static Integer validateLevel4(int val){
        return (val < 0 || val > 4) ? null : val;
    }

}
