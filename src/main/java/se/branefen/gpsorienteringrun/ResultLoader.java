/*
 * Gathers the results of one course. The constructor reads cached entries from ResultCache and
 * course details from Course, then attaches a ResultsSnapshotListener to the course's result node
 * in Firebase Realtime Database. Each snapshot rebuilds results from the cache plus the new remote
 * entries, then calls refresh on the Refreshable listener. When ResultCache reports completion
 * through onFinished, the database listener is attached again.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class ResultLoader implements DoneCallback {

    Vector results = new Vector();
    String courseName = "";
    String mapName = "";
    /**
     * These defaults remain when Course.load fails and are copied into every remote ResultEntry.
     */
    int courseLength = 1;
    int nbCheckpoints = 2;
    int raceType = 0;
    private DatabaseReference resultsReference = null;
    private ValueEventListener resultsListener = null;
    Refreshable listener = null;

    String courseId;

    ResultCache localLoader;

    public ResultLoader(Context context, Refreshable listener, String courseId) {
        this.listener = listener;
        this.courseId = courseId;
        // load local
        localLoader = new ResultCache(context, this);
        results =  localLoader.getResultsByCourse(this.courseId);
        Course c = new Course(this.courseId);
        if (c.load(context)) {
            courseName = c.getRouteName();
            mapName = c.getMap();
            courseLength = c.getLength();
            nbCheckpoints = c.getWaypointCount();
            raceType = c.getRaceType();
        }

        listenForResults();

    }

    @Override
    public void onFinished() {
        listenForResults();
    }

    private void listenForResults() {

        // listen for results, replacing the listener of an earlier call
        if (resultsListener != null) resultsReference.removeEventListener(resultsListener);
        resultsReference = FirebaseDatabase.getInstance("https://results-db.example/").getReference("protectedcourses/" + courseId + "/result");
        resultsListener = new ResultsSnapshotListener(this);
        resultsReference.addValueEventListener(resultsListener);
    }

    // sort results by time
    public Vector getSortedResults() {
        // Sorts the shared Vector in place and returns that same object.
        Collections.sort(results, new ResultComparator());

        return results;
    }

    // helper: reformat start time

    final String formatStartTime(String formattedTime) {
        Long timeInMillis;
        // parse UTC string to time
        SimpleDateFormat utcDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d;
        try {
            d = utcDate.parse(formattedTime);
            // store as milliseconds
            timeInMillis = d.getTime();
            // set local time format
            SimpleDateFormat utcDateLocalTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // The Long is passed to format(Object), which accepts a Number as milliseconds.
            formattedTime = utcDateLocalTime.format(timeInMillis);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedTime;
    }
}
