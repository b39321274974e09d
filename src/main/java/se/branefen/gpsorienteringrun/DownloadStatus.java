package se.branefen.gpsorienteringrun;

// event download status code and download state
class DownloadStatus {
    public String code;
    public boolean downloaded;
    public boolean punchesOnly; // info about level of detail in downloaded track

    public DownloadStatus(SharedFilesStore sfs, String code, String title, String subcode, boolean uploaded, boolean downloaded, boolean punchesOnly ) {
        this.code = code;
        this.downloaded = downloaded;
        this.punchesOnly = punchesOnly;
    }

}
