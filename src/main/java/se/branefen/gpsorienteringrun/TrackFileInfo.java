/*
 * Plain holder for a shared track file's code, title and subcode, set by the constructor.
 */
package se.branefen.gpsorienteringrun;

class TrackFileInfo {
    public String code;
    public String title;
    public String subcode;

    public TrackFileInfo(SharedFilesStore sfs, String code, String title, String subcode ) {
        this.code = code;
        this.title = title;
        this.subcode = subcode;
    }
}
