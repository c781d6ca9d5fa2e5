/*
 * Converts a 0–31 index to dBm and checks values against several inclusive ranges. Each method
 * returns null outside its range.
 */
package app.prefs;

public class SignalIndexMapper {

    public static Integer toDbmFromIndex(int indexVal){
        Integer val = validateIndex31(indexVal);
        if( val == null ){
            return null;
        } else {
            // Two dB per step. Index 0 gives -113 and index 31 gives -51, the same bounds that
            // validateDbm accepts.
            return -113 + (2 * val);
        }
    }

    public static Integer validateIndex31(int indexVal){
        return (indexVal < 0 || indexVal > 31) ? null : indexVal;
    }

    public static Integer validateIndex7(int indexVal){
        return (indexVal < 0 || indexVal > 7) ? null : indexVal;
    }

    public static Integer validateDbm(int dbmVal){
        return (dbmVal < -113 || dbmVal > -51) ? null : dbmVal;
    }

    public static Integer validateLevel4(int lvlVal){
        return (lvlVal < 0 || lvlVal > 4) ? null : lvlVal;
    }

    public static Integer validateIndex219(int indexVal){
        return (indexVal < 0 || indexVal > 219) ? null : indexVal;
    }

}
