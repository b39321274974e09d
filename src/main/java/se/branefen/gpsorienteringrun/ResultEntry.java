/*
 * Holds one result's summary as seventeen package-visible fields. The constructor copies each
 * argument into the field of the same name and does nothing more, so code in the package reads and
 * sets the fields directly.
 */
package se.branefen.gpsorienteringrun;

/**
 * Summary of one result, as kept in resultcache.xml and shown in the result lists.
 */
public class ResultEntry {
    String username;
    int score;
    long time;
    String fileName;
    String resultId;
    String courseName;
    String courseId;
    int raceType;
    int courseLength;
    int nbCheckpoints;
    String mapName;
    boolean manualPunch;
    boolean forcedPunch;
    boolean pausedRace;
    boolean aborted;
    boolean usedSupport;
    String startTime;

    /**
     * Arguments are positional and follow the field order. Several neighbours share a type (score
     * and raceType, the five booleans, most of the Strings), so a swapped pair still compiles and
     * lands in the wrong field.
     */
    public ResultEntry(String username, int score, long time, String fileName, String resultId, String courseName, String courseId, int raceType, int courseLength, int nbCheckpoints, String mapName, boolean manualPunch, boolean forcedPunch, boolean pausedRace, boolean aborted, boolean usedSupport, String startTime) {
        this.username = username;
        this.score = score;
        this.time = time;
        this.fileName = fileName;
        this.resultId = resultId;
        this.courseName = courseName;
        this.courseId = courseId;
        this.raceType = raceType;
        this.courseLength = courseLength;
        this.nbCheckpoints = nbCheckpoints;
        this.mapName = mapName;
        this.manualPunch = manualPunch;
        this.forcedPunch = forcedPunch;
        this.pausedRace = pausedRace;
        this.aborted = aborted;
        this.usedSupport = usedSupport;
        this.startTime = startTime;
    }
}
