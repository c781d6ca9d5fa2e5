/*
 * Converts a 0–96 index to dBm and checks RSRP and 0–4 level values. Each method returns null when
 * its input is outside the inclusive range.
 */
package app.prefs;

public class GsmSignalMapper {

    public static Integer toDbmFromIndex96(int indexVal){
        Integer val = validateIndex96(indexVal);
        if( val == null ){
            return null;
        } else {
            // Offset of -115, so index 0 gives -115 and index 96 gives -19.
            return -115 + val;
        }
    }

    public static Integer validateIndex96(int indexVal){
        return (indexVal < 0 || indexVal > 96) ? null : indexVal;
    }

    public static Integer validateRsrp(int val){
        return (val < -120 || val > -24) ? null : val;
    }

    public static Integer validateLevel4(int val){
        return (val < 0 || val > 4) ? null : val;
    }

}
