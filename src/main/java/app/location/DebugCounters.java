/*
 * Holds nine counters in three groups (db log, sent log, db clear log), each split into PM, C and
 * S, with plain getters and setters and no logic of its own. Each summary method joins one group
 * as S-C-PM. For example, sentLogS=3, sentLogC=1, sentLogPM=0 gives "3-1-0". CounterType has one
 * constant per counter field.
 */
package app.location;

public class DebugCounters {
    /**
     * The fields are package-private and start at 0 until they are set.
     */
    long dbLogPM;
    long dbLogC;
    long dbLogS;

    long sentLogPM;
    long sentLogC;
    long sentLogS;

    long dbClearLogPM;
    long dbClearLogC;
    long dbClearLogS;

    public long getDbLogPM() {
        return dbLogPM;
    }

    public void setDbLogPM(long dbLogPM) {
        this.dbLogPM = dbLogPM;
    }

    public long getDbLogC() {
        return dbLogC;
    }

    public void setDbLogC(long dbLogC) {
        this.dbLogC = dbLogC;
    }

    public long getDbLogS() {
        return dbLogS;
    }

    public void setDbLogS(long dbLogS) {
        this.dbLogS = dbLogS;
    }

    public long getSentLogPM() {
        return sentLogPM;
    }

    public void setSentLogPM(long sentLogPM) {
        this.sentLogPM = sentLogPM;
    }

    public long getSentLogC() {
        return sentLogC;
    }

    public void setSentLogC(long sentLogC) {
        this.sentLogC = sentLogC;
    }

    public long getSentLogS() {
        return sentLogS;
    }

    public void setSentLogS(long sentLogS) {
        this.sentLogS = sentLogS;
    }

    public long getDbClearLogPM() {
        return dbClearLogPM;
    }

    public void setDbClearLogPM(long dbClearLogPM) {
        this.dbClearLogPM = dbClearLogPM;
    }

    public long getDbClearLogC() {
        return dbClearLogC;
    }

    public void setDbClearLogC(long dbClearLogC) {
        this.dbClearLogC = dbClearLogC;
    }

    public long getDbClearLogS() {
        return dbClearLogS;
    }

    public void setDbClearLogS(long dbClearLogS) {
        this.dbClearLogS = dbClearLogS;
    }

    /**
     * The order is S, C, PM, the reverse of the field order, and every summary method uses it.
     */
    public String getSentLogsSummary() {
        return sentLogS + "-" + sentLogC + "-" + sentLogPM;
    }

    public String getDbLogsSummary() {
        return dbLogS + "-" + dbLogC + "-" + dbLogPM;
    }

    @Override
    public String toString() {
        return "DebugCounters{" +
                "dbLogPM=" + dbLogPM +
                ", dbLogC=" + dbLogC +
                ", dbLogS=" + dbLogS +
                ", sentLogPM=" + sentLogPM +
                ", sentLogC=" + sentLogC +
                ", sentLogS=" + sentLogS +
                ", dbClearLogPM=" + dbClearLogPM +
                ", dbClearLogC=" + dbClearLogC +
                ", dbClearLogS=" + dbClearLogS +
                '}';
    }

    public String getDbClearLogsSummary() {
        return dbClearLogS + "-" + dbClearLogC + "-" + dbClearLogPM;
    }

    public enum CounterType {
        DB_CLEAR_LOG_PM,
        DB_CLEAR_LOG_C,
        DB_CLEAR_LOG_S,

        DB_LOG_PM,
        DB_LOG_C,
        DB_LOG_S,
        SENT_LOG_PM,
        SENT_LOG_C,
        SENT_LOG_S,
    }
}
