package se.branefen.gpsorienteringrun;

/**
 * A queued download of SynchronizeDeviceActivity: kind 8 course, 4 map, 12 result. remotePath is a
 * result's course id, or "" for courses and maps.
 */
class CourseListItem {
    boolean isPrivate;
    int kind;
    boolean published;
    boolean keepOriginal;
    String name;
    String remotePath;

    CourseListItem(SynchronizeDeviceActivity activity, boolean isPrivate, int kind, boolean published, boolean keepOriginal, String name, String remotePath) {
        this.isPrivate = isPrivate;
        this.kind = kind;
        this.published = published;
        this.keepOriginal = keepOriginal;
        this.name = name;
        this.remotePath = remotePath;
    }
}
