package se.branefen.gpsorienteringrun;

class TrackFileInfo {
    public String name;
    public String url;
    public String path;

    public TrackFileInfo(SharedFilesStore sfs, String name, String url, String path ) {
        this.name = name;
        this.url = url;
        this.path = path;
    }
}
