/*
 * Punch or other typed race event, laid out for Firebase Realtime Database mapping. The mapping
 * uses the public fields and the empty constructor, and ignores unknown properties on read.
 */
package se.branefen.gpsorienteringrun;

@com.google.firebase.database.IgnoreExtraProperties
public class PunchEntity {
    public String type;
    public String code;
    public String subcode;
    public boolean manual;
    public boolean forced;
    /**
     * rowId is kept out of the database and only exists in the local object.
     */
    @com.google.firebase.database.Exclude
    public long rowId;

    public PunchEntity() {}

    public PunchEntity(String type, long rowId) {
        this.rowId = rowId;
        this.type = type;
    }

    public PunchEntity(long rowId, String code, String subcode, boolean manual, boolean forced) {
        this.rowId = rowId;
        this.type = "punch";
        this.code = code;
        this.subcode = subcode;
        this.manual = manual;
        this.forced = forced;
    }
}
