package se.branefen.gpsorienteringrun;

@com.google.firebase.database.IgnoreExtraProperties
public class PunchEntity {
    public String type;
    public String code;
    public String subcode;
    public boolean uploaded;
    public boolean pending;
    @com.google.firebase.database.Exclude
    public long rowId;

    public PunchEntity() {}

    public PunchEntity(String type, long rowId) {
        this.rowId = rowId;
        this.type = type;
    }

    /**
     * This constructor always sets type to "punch". The two-argument one takes type from the
     * caller.
     */
    public PunchEntity(long rowId, String code, String subcode, boolean uploaded, boolean pending) {
        this.rowId = rowId;
        this.type = "punch";
        this.code = code;
        this.subcode = subcode;
        this.uploaded = uploaded;
        this.pending = pending;
    }
}
