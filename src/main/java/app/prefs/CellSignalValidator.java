/*
 * Static bound checks that return the value boxed when it lies inside an inclusive range and null
 * otherwise, plus a conversion from a 0–97 index to dBm. Some checks share bounds:
 * validateRangeNeg140 matches validateDbm140, and validateRsrqNeg20 matches validateRsrq.
 */
package app.prefs;

public class CellSignalValidator {

    // Average of the index mapped onto the -143 and -140 based ranges
    public static Integer toDbmFromIndex2(int indexVal){
        Integer val = validateIndex97(indexVal);
        if( val == null ){
            return null;
        } else {
            // Index 10 gives (-133 + -130) / 2 = -263 / 2 = -131 after truncation. The result
            // stays within -141..-44 for the accepted indexes 0..97.
            return ( ( -143 + indexVal ) + ( -140 + indexVal ) ) / 2;
        }
    }

    public static Integer validateIndex97(int indexVal){
        return (indexVal < 0 || indexVal > 97) ? null : indexVal;
    }

    public static Integer validateDbm140(int dbmVal){
        return (dbmVal < -140 || dbmVal > -44) ? null : dbmVal;
    }

    public static Integer validateRsrq(int valRsrq){
        return (valRsrq < -20 || valRsrq > -3) ? null : valRsrq;
    }

    public static Integer validateRange23(int rangeVal){
        return (rangeVal < -23 || rangeVal > 23) ? null : rangeVal;
    }

    public static Integer validateRangeNeg140(int rangeVal){
        return (rangeVal < -140 || rangeVal > -44) ? null : rangeVal;
    }

    public static Integer validateRsrqNeg20(int rsrqVal){
        return (rsrqVal < -20 || rsrqVal > -3) ? null : rsrqVal;
    }

    public static Integer validateRange23To40(int rangeVal){
        return (rangeVal < -23 || rangeVal > 40) ? null : rangeVal;
    }

    public static Integer validateLevel4(int lvlVal){
        return (lvlVal < 0 || lvlVal > 4) ? null : lvlVal;
    }

}
