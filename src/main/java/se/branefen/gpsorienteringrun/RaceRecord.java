package se.branefen.gpsorienteringrun;

/**
 * A private item waiting for upload: type 4 map, 8 course, 12 result; subcode is a result's course
 * id, or "".
 */
class RaceRecord {
    int type;
    String code;
    String name;
    String subcode;

    RaceRecord(SharedFilesStore store, int type, String code, String name, String subcode) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.subcode = subcode;
    }
}
