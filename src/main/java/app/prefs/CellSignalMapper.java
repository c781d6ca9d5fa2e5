/*
 * Static range checks that return the input boxed when it lies inside an inclusive range and null
 * when it does not, plus one conversion from a 0–97 index to dBm. Callers test the result for null
 * to drop out-of-range readings.
 */
package app.prefs;

public class CellSignalMapper {

    // Average of the index mapped onto the -143 and -140 based ranges
    public static Integer toDbmFromRange(int rangeVal){
        Integer val = validateIndex97(rangeVal);
        if( val == null ){
            return null;
        } else {
            // Integer division truncates toward zero. Index 0 gives (-143 + -140) / 2 = -283 / 2 =
            // -141, and index 97 gives (-46 + -43) / 2 = -44, so every result lies in -141..-44.
            return ( ( -143 + rangeVal ) + ( -140 + rangeVal ) ) / 2;
        }
    }

    public static Integer validateIndex97(int rangeVal){
        return (rangeVal < 0 || rangeVal > 97) ? null : rangeVal;
    }

    public static Integer validateDbm140(int dbmVal){
        return (dbmVal < -140 || dbmVal > -44) ? null : dbmVal;
    }

    public static Integer validateRsrq(int rsrqVal){
        return (rsrqVal < -20 || rsrqVal > -3) ? null : rsrqVal;
    }

    public static Integer validateDbm113(int dbmVal){
        return (dbmVal < -113 || dbmVal > -51) ? null : dbmVal;
    }

    public static Integer validateRange40(int rangeVal){
        return (rangeVal < -10 || rangeVal > 40) ? null : rangeVal;
    }

    public static Integer validateIndex15(int indexVal){
        return (indexVal < 0 || indexVal > 15) ? null : indexVal;
    }

    public static Integer validateLevel4(int lvlVal){
        return (lvlVal < 0 || lvlVal > 4) ? null : lvlVal;
    }

    public static Integer validateIndex1282(int indexVal){
        return (indexVal < 0 || indexVal > 1282) ? null : indexVal;
    }

}
