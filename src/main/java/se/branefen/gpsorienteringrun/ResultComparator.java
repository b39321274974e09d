/*
 * Orders ResultEntry objects for a ranking: finished before aborted, unforced before forced
 * punches, then higher score first and, for equal scores, shorter time first.
 */
package se.branefen.gpsorienteringrun;

import java.util.Comparator;

class ResultComparator implements Comparator {

    @Override
    public int compare(Object arg0, Object arg1)
    {
        int retValue = 0;

        ResultEntry entry1 = (ResultEntry)arg0;
        ResultEntry entry2 = (ResultEntry)arg1;

        //Sort them on score and then time

        //Aborted is always last
        if(entry1.aborted && !entry2.aborted) {
            retValue = 1;
        }
        else if(!entry1.aborted && entry2.aborted) {
            retValue = -1;
        }
        else if(entry1.forcedPunch && !entry2.forcedPunch) {
            retValue = 1;
        }
        else if(!entry1.forcedPunch && entry2.forcedPunch) {
            retValue = -1;
        }
        else if(entry1.score < entry2.score) {
            retValue = 1;
        }
        else if(entry1.score > entry2.score) {
            retValue = -1;
        }
        else if(entry1.time > entry2.time) {
            retValue = 1;
        }
        else if(entry1.time < entry2.time) {
            retValue = -1;
        }

        return retValue;
    }
}
