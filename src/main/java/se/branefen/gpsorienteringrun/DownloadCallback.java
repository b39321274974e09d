package se.branefen.gpsorienteringrun;

public interface DownloadCallback {
    public void onComplete(String courseOrMapIdFile, boolean isMapFile, String errorMessage);
}
