/*
 * Inclusive range checks for RSRP (-120..-24), RSRQ (-20..-3) and 0–4 and 0–8 levels. Each method
 * returns its argument unchanged when it fits and null otherwise.
 */
package app.prefs;

public class LteRangeValidator {

    public static Integer toRsrpValue(int rsrpIdx){
        if( rsrpIdx < -120 || rsrpIdx > -24 ){
            return null;
        } else {
            return rsrpIdx;
        }
    }

    public static Integer toLevel4(int levelIdx){
        if( levelIdx < 0 || levelIdx > 4 ){
            return null;
        } else {
            return levelIdx;
        }
    }

    public static Integer toRsrqValue(int rsrqIdx){
        if( rsrqIdx < -20 || rsrqIdx > -3 ){
            return null;
        } else {
            return rsrqIdx;
        }
    }

    public static Integer toLevel8(int levelIdx){
        if( levelIdx < 0 || levelIdx > 8 ){
            return null;
        } else {
            return levelIdx;
        }
    }

}
