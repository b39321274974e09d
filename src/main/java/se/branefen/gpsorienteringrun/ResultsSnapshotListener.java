package se.branefen.gpsorienteringrun;

import b.b.b.p.c;
import b.b.b.p.d;
import b.b.b.p.w;

// collects the results of one protected course
class ResultsSnapshotListener implements w {
    final ResultLoader owner;
    ResultsSnapshotListener(ResultLoader owner) {
        this.owner = owner;
    }
    @Override
    public void a(c snapshot) {
        owner.results = owner.localLoader.getResultsByCourse(owner.courseId);

        for (c data: (Iterable<c>) snapshot.b()) {

            c keyData= data.a("keydata");
            String resultId = keyData.a("resultid").e().toString();
            // check that result is not in list
            boolean found = false;
            for (int i = 0; i < owner.results.size(); i++) {
                if (((ResultEntry) owner.results.elementAt(i)).resultId.equals(resultId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String username = keyData.a("username").e().toString();
                int duration = keyData.a("score").a(Integer.class);
                long timestamp = (long) (long)keyData.a("time").a(Long.class)*1000L;
                boolean aborted = false;

                if ((boolean)keyData.a("hasFinished").a(Boolean.class) == false) {
                    // unfinished runs get a very long time
                    timestamp = 9999999999L;
                    aborted = true;
                }

                int manualPunch = keyData.a("manualPunch").a(Integer.class);

                int forcedPunchPause = 0;
                if (keyData.b("forcedPunch")) forcedPunchPause = keyData.a("forcedPunch").a(Integer.class);

                int pauses = 0;
                if (keyData.b("pauses")) pauses = keyData.a("pauses").a(Integer.class);

                int forcedPunchResume = 0;
                if (keyData.b("forcedResumes")) forcedPunchResume = keyData.a("forcedResumes").a(Integer.class);

                String usedSupport = keyData.a("usedSupport").e().toString(); // "-" if service is not used
                String startTime = keyData.a("starttime").e().toString();
                // reformat start time to local
                startTime = owner.formatStartTime(startTime);

                ResultEntry thisResult = new ResultEntry( username, duration, timestamp,
                        resultId + ".gpx", resultId, owner.eventName, owner.courseId, owner.controlCount, owner.mapScale, owner.minPunches, owner.eventInfo,
                        manualPunch>0, (forcedPunchPause>0) || (forcedPunchResume>0), pauses > 0, aborted, !usedSupport.equals("-"), startTime
                );

                // add result to the list
                owner.results.add(thisResult);

            }

        }
        if (owner.listener != null) owner.listener.refresh();
    }

    @Override
    public void a(d error) {
        error.b();
    }
}
