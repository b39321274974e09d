/*
 * Firebase value listener for one course's result node that merges remote results into its
 * ResultLoader. Each data change starts again from the cached results and appends a ResultEntry
 * for each remote child whose resultid is not already present. It then asks the loader's
 * Refreshable to redraw. A cancelled read leaves only the cached results.
 */
package se.branefen.gpsorienteringrun;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// collects the results of one protected course
class ResultsSnapshotListener implements ValueEventListener {
    final ResultLoader owner;
    ResultsSnapshotListener(ResultLoader owner) {
        this.owner = owner;
    }
    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // Restarting from the cache on every snapshot keeps repeated snapshots from piling up
        // duplicates.
        owner.results = owner.localLoader.getResultsByCourse(owner.courseId);

        for (DataSnapshot data : snapshot.getChildren()) {

            DataSnapshot keyData = data.child("keydata");
            // resultid, username, score, time, hasFinished, manualPunch, usedSupport and starttime
            // must all exist under keydata; a missing one throws on getValue or on unboxing.
            String resultId = keyData.child("resultid").getValue().toString();
            // check that result is not in list
            boolean found = false;
            // A linear scan by id, so a remote result that is already cached is skipped and the
            // cached entry is kept.
            for (int i = 0; i < owner.results.size(); i++) {
                if (((ResultEntry) owner.results.elementAt(i)).resultId.equals(resultId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String username = keyData.child("username").getValue().toString();
                int score = keyData.child("score").getValue(Integer.class);
                // The stored time is in seconds, so 754 becomes 754000 milliseconds.
                long time = (long)keyData.child("time").getValue(Long.class)*1000L;
                boolean aborted = false;

                if ((boolean)keyData.child("hasFinished").getValue(Boolean.class) == false) {
                    // unfinished runs get a very long time
                    time = 9999999999L;
                    aborted = true;
                }

                int manualPunch = keyData.child("manualPunch").getValue(Integer.class);

                // These three counters are optional and default to 0 when their child is absent.
                int forcedPunchPause = 0;
                if (keyData.hasChild("forcedPunch")) forcedPunchPause = keyData.child("forcedPunch").getValue(Integer.class);

                int pauses = 0;
                if (keyData.hasChild("pauses")) pauses = keyData.child("pauses").getValue(Integer.class);

                int forcedPunchResume = 0;
                if (keyData.hasChild("forcedResumes")) forcedPunchResume = keyData.child("forcedResumes").getValue(Integer.class);

                String usedSupport = keyData.child("usedSupport").getValue().toString(); // "-" if service is not used
                String startTime = keyData.child("starttime").getValue().toString();
                // reformat start time to local
                startTime = owner.formatStartTime(startTime);

                // The file name is the result id plus ".gpx", and the course fields come from the
                // loader. The flags are: a positive manual punch count, either forced count
                // positive, a positive pause count, aborted, and support used whenever usedSupport
                // is not "-".
                ResultEntry thisResult = new ResultEntry( username, score, time,
                        resultId + ".gpx", resultId, owner.courseName, owner.courseId, owner.raceType, owner.courseLength, owner.nbCheckpoints, owner.mapName,
                        manualPunch>0, (forcedPunchPause>0) || (forcedPunchResume>0), pauses > 0, aborted, !usedSupport.equals("-"), startTime
                );

                // add result to the list
                owner.results.add(thisResult);

            }

        }
        // The refresh is skipped when the loader was built without a listener.
        if (owner.listener != null) owner.listener.refresh();
    }

    @Override
    public void onCancelled(DatabaseError error) {
        error.getMessage();
        // without the remote results the list still shows the local ones
        owner.results = owner.localLoader.getResultsByCourse(owner.courseId);
        if (owner.listener != null) owner.listener.refresh();
    }
}
