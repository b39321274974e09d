/*
 * Robolectric tests of RaceService's punching rules for the four race types and for the punch
 * distance setting. Each test writes a course through RaceTestBase, starts the service and feeds
 * it fixes with at(). It then checks the next control, the controls left, the score, or whether
 * the service stopped itself, which marks the finish.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Punching rules of the race service, driven by GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RaceRulesTest extends RaceTestBase {

    private RaceService started(String id, int type, String extra, String... points) throws Exception {
        // Points are listed as start, controls and finish; a suffix such as "Control:10" gives a
        // control a value, which the rogaining score uses.
        writeCourse(id, type, extra, points);
        RaceService service = startService(id);
        at(0, 0); // punches the start
        return service;
    }

    @Test
    public void standardCourseKeepsTheOrder() throws Exception {
        RaceService service = started("order001", 0, "", "StartPoint", "Control", "Control", "FinishPoint");
        // A fix at control 2 is ignored while control 1 is due, so three points stay left: both
        // controls and the finish.
        at(2, 0);
        assertEquals("1", service.getNextControl().name);
        assertEquals(3, service.getCheckpointsLeft().size());
        at(1, 0);
        assertEquals("2", service.getNextControl().name);
    }

    @Test
    public void anyOrderTakesNearestButFinishLast() throws Exception {
        RaceService service = started("anyord01", 1, "", "StartPoint", "Control", "Control", "FinishPoint");
        at(2, 0);
        assertEquals(2, service.getCheckpointsLeft().size()); // control 2 taken first
        service.onDestroy(); // the process ends; a new service restores the race from its file
        service = startService("anyord01");
        at(2, 0); // resumes where it stopped
        // At the finish with control 1 still open the race goes on, and control 1 is named next.
        at(3, 0);
        assertEquals("1", service.getNextControl().name);
        assertFalse(shadowOf(service).isStoppedBySelf());
        at(1, 0);
        at(3, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rogainingScoresValuesLessManualPenalty() throws Exception {
        RaceService service = started("rogain01", 2, "<racepenalty_manual>4</racepenalty_manual>",
                "StartPoint", "Control:10", "Control:20", "FinishPoint");
        at(2, 0);
        assertEquals(20, service.getScore());
        at(1.5, 0);
        // The manual punch of control 1 adds its value 10 less the penalty 4: 20 + 10 - 4 = 26.
        service.punch(true); // control 1 is the nearest one left
        assertEquals(26, service.getScore());
    }

    @Test
    public void scatterFinishNeedsRequiredControls() throws Exception {
        RaceService service = started("scatte01", 3, "<required_nb_cp>1</required_nb_cp>",
                "StartPoint", "Control", "Control", "FinishPoint");
        // Reaching the finish before any control does not end the race, since one control is
        // required; control 2 is then named next.
        at(3, 0);
        assertEquals("2", service.getNextControl().name);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // After control 1 the one required control is taken, so the finish stops the service.
        at(1, 0);
        at(3, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void punchDistanceSettingIsBoundedAt25Metres() throws Exception {
        RaceService service = started("distan01", 0, "", "StartPoint", "Control", "Control", "FinishPoint");
        // At 10 the fix at(1, -12) does not punch control 1, even on a second fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("normal_punch_distance", "10").commit();
        at(1, -12);
        at(1, -12);
        assertEquals("1", service.getNextControl().name);
        // At 15 the same fix punches control 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("normal_punch_distance", "15").commit();
        at(1, -12); // arms the punch, which follows 5 s later
        at(1, -12);
        assertEquals("2", service.getNextControl().name);
        // At 30 the fix at(2, -28) still does not punch control 2, so the distance applied stays
        // at most 25 m.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("normal_punch_distance", "30").commit();
        at(2, -28);
        at(2, -28);
        assertEquals("2", service.getNextControl().name);
    }
}
