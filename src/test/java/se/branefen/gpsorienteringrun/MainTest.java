/*
 * Robolectric tests of the main screen. Each test prepares course files, a result cache or
 * preferences under the app's files directory, starts MainActivity through start(), and then works
 * its tabs, dialogs, menu and floating button as a user would. It then checks the rows shown, the
 * intents started and the preferences stored. Views are read from whichever fragment tab() finds,
 * and rows() flattens each list row into one pipe-joined string so whole rows can be compared.
 * Every controller made is kept in started and torn down after the test, and the main looper is
 * idled after actions so posted work finishes before the assertions.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default preferences shared with the app under test; tests write flags here before start() so
     * the activity reads them when it is created.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every controller made by start(), since some tests start the screen several times; tearDown
     * closes each of them.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Both folders must exist before anything is written into them, because FileWriter does
        // not create parent directories.
        new File(context.getFilesDir(), "gpsorienteering/courses").mkdirs();
        new File(context.getFilesDir(), "gpsorienteering/result").mkdirs();
        // No user is signed in when a test begins; the fab test signs in anonymously itself.
        FirebaseAuth.getInstance().signOut();
        // Suppresses the full-version prompt, so tests that read the latest dialog see only their
        // own; fullVersionPromptUntilDontAskOrPaid clears this flag again.
        prefs.edit().putBoolean("check_user_full_gpso_skip", true).commit();
    }

    /**
     * Writes text to a path relative to the gpsorienteering folder, replacing any file already
     * there.
     */
    private void write(String path, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "gpsorienteering/" + path))) {
            w.write(text);
        }
    }

    // A course file as Course.save writes it, with points 1.1 km apart.
    private void course(String name, String id, String time, int type, int points) throws Exception {
        // Latitude is "59.3" followed by the point index, so points 0 to 3 lie at 59.30 to 59.33;
        // this spacing only holds for fewer than ten points. Four points give the row "2 control
        // points, 33xx m": three legs of about 1.1 km each.
        StringBuilder s = new StringBuilder("<gpx><metadata><time>" + time + "</time><extensions><map>Forest map</map><courseid>"
                + id + "</courseid><racetype>" + type + "</racetype></extensions></metadata><rte><name>" + name + "</name>");
        for (int i = 0; i < points; i++)
            s.append("<rtept lat=\"59.3").append(i).append("\" lon=\"18.0\"><name>").append(i).append("</name></rtept>");
        // The file is named name(id).gpx, for example "Forest run(ABCD1234).gpx".
        write("courses/" + name + "(" + id + ").gpx", s + "</rte></gpx>");
    }

    // A result file and its resultcache.xml entry.
    private String result(String file, String course, String start) throws Exception {
        // The result file only needs to exist; the list row is filled from the returned cache
        // entry, as the expected row texts match its fields.
        write("result/" + file, "<gpx/>");
        // The course id is "C" plus the length of the course name, so "Forest run" (10 characters)
        // gives "C10", the id the result list test expects in the started intent. nbcheckpoints 5
        // is shown in the row as 3 control points.
        return "<result><filename>" + file + "</filename><time>3600000</time><username>Anna</username><resultid>R0000001</resultid>"
                + "<coursename>" + course + "</coursename><courseid>C" + course.length() + "</courseid><courselength>2500</courselength>"
                + "<nbcheckpoints>5</nbcheckpoints><mapname>Forest map</mapname><score>0</score><racetype>0</racetype>"
                + "<manual_punch>false</manual_punch><forced_punch>false</forced_punch><paused_race>false</paused_race>"
                + "<aborted>false</aborted><used_support>false</used_support><starttime>" + start + "</starttime></result>";
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every controller started in the test, in lifecycle order.
        for (ActivityController<MainActivity> c : started)
            c.pause().stop().destroy();
    }

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idling afterwards lets the tab fragments and any startup dialog appear.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the root view of the first attached fragment of the given class, failing the test
     * with the class in the message if none is attached.
     */
    private View tab(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type);
    }

    // The visible, non-empty texts of each row, joined by "|".
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder s = new StringBuilder();
            // Builds a fresh view for each adapter position instead of reading the list's
            // children, so rows off screen count too; every child of a row is cast to TextView.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c).getVisibility() == View.VISIBLE && ((TextView) row.getChildAt(c)).length() > 0)
                    s.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
            rows.add(s.toString());
        }
        return rows;
    }

    private List<String> firstField(ListView list) {
        List<String> names = new ArrayList<>();
        // split takes a regular expression, so the pipe is escaped; the first field is the course
        // name in the course list and the start time in the result list.
        for (String row : rows(list))
            names.add(row.split("\\|")[0]);
        return names;
    }

    private void chooseInDialog(int item) {
        // Picks an item of the most recently shown dialog, then idles so its click handler and the
        // list update run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseListShowsPlaceholderThenCoursesAfterCourseScreenReturns() throws Exception {
        start();
        ListView list = tab(CourseListFragment.class).findViewById(R.id.runlist);
        // With no course files the list holds one placeholder row.
        assertEquals(List.of("Press + to add a course"), rows(list));

        course("Forest run", "ABCD1234", "2024-01-01T10:00:00Z", 0, 4);
        // sharing.xml lists the course code as uploaded, which the row shows as "Published. Code:
        // ABCD1234".
        write("sharing.xml", "<sharedfiles><uploadedcourses><file code=\"ABCD1234\" name=\"Forest run\" subcode=\"\"/>"
                + "</uploadedcourses></sharedfiles>");
        // The course screen returns 219 (request 35): the list reloads when the main screen shows again.
        controller.pause();
        activity.onActivityResult(35, 219, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        String row = rows(list).get(0);
        // 33\d\d allows for the rounding of the three 1.1 km legs.
        assertTrue(row, row.matches("Forest run\\|Published\\. Code: ABCD1234\\|Standard\\|2 control points, 33\\d\\d m\\|Map: Forest map"));

        // Tapping a course opens the course screen for a result, carrying the course id as the
        // "courseid" extra.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CourseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ABCD1234", started.getStringExtra("courseid"));
    }

    @Test
    public void courseFilterTypeAndSortChangeTheList() throws Exception {
        String[] names = {"Forest A", "Forest B", "Lake C", "Lake D", "Park E", "Park F"};
        // Forest B and Lake C are the only type 2 courses; the days give each course a different
        // time, from 2024-01-01 to 2024-01-06.
        int[] types = {0, 2, 2, 0, 1, 3};
        int[] days = {5, 3, 6, 1, 2, 4};
        for (int i = 0; i < 6; i++)
            course(names[i], "ID00000" + i, "2024-01-0" + days[i] + "T10:00:00Z", types[i], 3);
        start();
        View view = tab(CourseListFragment.class);
        ListView list = view.findViewById(R.id.runlist);
        TextView filter = view.findViewById(R.id.filter);
        assertEquals(View.VISIBLE, filter.getVisibility());

        // Matching ignores case: "LAKE" keeps Lake C and Lake D.
        filter.setText("LAKE");
        assertEquals(List.of("Lake C", "Lake D"), firstField(list));

        // The text filter is cleared first, so only the type filter applies below.
        filter.setText("");
        view.findViewById(R.id.filterType).performClick();
        // Item 3 keeps the type 2 courses, Forest B and Lake C, and the button then reads
        // Rogaining.
        chooseInDialog(3);
        assertEquals(List.of("Forest B", "Lake C"), firstField(list));
        assertEquals("Rogaining", ((TextView) view.findViewById(R.id.filterType)).getText().toString());

        view.findViewById(R.id.sortOrder).performClick();
        // Sort item 1 is stored as "3" and puts Lake C (day 6) before Forest B (day 3), the
        // reverse of the order shown before.
        chooseInDialog(1);
        assertEquals("3", prefs.getString("sort_courses", ""));
        assertEquals(List.of("Lake C", "Forest B"), firstField(list));
    }

    @Test
    public void courseTypeFilterThenAllCoursesDeletedListsThePlaceholder() throws Exception {
        // i % 4 gives types 0, 1, 2, 3, 0, 1, so the type filter chosen below keeps only Course 2.
        for (int i = 0; i < 6; i++)
            course("Course " + i, "ID00000" + i, "2024-01-01T10:00:00Z", i % 4, 3);
        start();
        View view = tab(CourseListFragment.class);
        view.findViewById(R.id.filterType).performClick();
        chooseInDialog(3);

        // Every course file is deleted while a type filter is active; after the reload the list
        // must still fall back to the placeholder.
        for (File f : new File(context.getFilesDir(), "gpsorienteering/courses").listFiles())
            f.delete();
        controller.pause();
        activity.onActivityResult(35, 219, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Press + to add a course"), rows(view.findViewById(R.id.runlist)));
    }

    private void touch(View v, int action, float x, float y) {
        // Sends one touch event at view-local coordinates and recycles it; every event gets down
        // time 0.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void fabTapOpensItsMenuAndDragOnlyMovesIt() throws Exception {
        start();
        View fab = tab(CourseListFragment.class).findViewById(R.id.fab);
        // The drag goes from y 10 to y -150 with x unchanged, so the button moves 160 pixels up,
        // keeps its x and opens no menu.
        float x = fab.getX(), y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_MOVE, 10, -150);
        touch(fab, MotionEvent.ACTION_UP, 10, -150);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(x, fab.getX(), 0.1);
        assertEquals(y - 160, fab.getY(), 0.1);

        // A 1-pixel shift between down and up counts as a tap and opens the two-item add menu.
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 11, 11);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals("Add course by 8-character code", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Scan QR code", menu.getListView().getAdapter().getItem(1).toString());

        // A user is signed in before the code item is chosen; the download screen is then built
        // from the intent that item started and must carry the add-course title.
        FirebaseAuth.getInstance().signInAnonymously();
        chooseInDialog(0);
        Intent add = shadowOf(activity).getNextStartedActivity();
        FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, add).setup().get();
        assertEquals(context.getString(R.string.add_course), download.getActionBar().getTitle().toString());
    }

    @Test
    public void resultListShowsSavedResultsAndTapOpensTheResult() throws Exception {
        write("result/resultcache.xml", "<results><fileversion>5</fileversion>"
                + result("Forest run 240301 1000 RUNNER01.gpx", "Forest run", "2024-03-01 10:00") + "</results>");
        start();
        ListView list = tab(ResultListFragment.class).findViewById(R.id.resultlist);
        // Row texts in child order: start time, course name, user, type with control count and
        // length, then map.
        assertEquals(List.of("2024-03-01 10:00|Forest run|Anna|Standard, 3 control points, 2500 m|Map: Forest map"), rows(list));

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultTableActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Forest run 240301 1000 RUNNER01.gpx", started.getStringExtra("resultfile"));
        assertEquals("C10", started.getStringExtra("courseid"));
    }

    @Test
    public void resultFilterAndSortChangeTheList() throws Exception {
        // Entries are written out of date order: March, January, February.
        write("result/resultcache.xml", "<results><fileversion>5</fileversion>"
                + result("Lake 240301 1000 RUNNER01.gpx", "Lake", "2024-03-01 10:00")
                + result("Forest 240101 1000 RUNNER01.gpx", "Forest", "2024-01-01 10:00")
                + result("Lake 240201 1000 RUNNER01.gpx", "Lake", "2024-02-01 10:00") + "</results>");
        start();
        View view = tab(ResultListFragment.class);
        ListView list = view.findViewById(R.id.resultlist);
        // With no stored sort the list is newest first, whatever the order in the cache.
        assertEquals(List.of("2024-03-01 10:00", "2024-02-01 10:00", "2024-01-01 10:00"), firstField(list));

        ((TextView) view.findViewById(R.id.filter)).setText("fOr");
        // Case is ignored: "fOr" matches only the Forest result.
        assertEquals(List.of("2024-01-01 10:00"), firstField(list));
        ((TextView) view.findViewById(R.id.filter)).setText("");

        // The dialog marks the order the list is shown in: newest first while nothing is stored.
        view.findViewById(R.id.sortOrder).performClick();
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        chooseInDialog(0);
        assertEquals("1", prefs.getString("sort_results", ""));
        // Item 0 is stored as "1" and moves the Forest result ahead of both Lake results, which
        // keep March before February.
        assertEquals(List.of("2024-01-01 10:00", "2024-03-01 10:00", "2024-02-01 10:00"), firstField(list));
    }

    private int indexOf(SettingsActivity settings, String key) {
        // Position of the preference with this key among the screen's direct children, or -1; the
        // click below needs a list position, not the preference.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
            if (key.equals(settings.getPreferenceScreen().getPreference(i).getKey()))
                return i;
        return -1;
    }

    @Test
    public void menuOpensSettingsInfoHelpAndAccount() {
        start();
        // Menu items are picked by number: 4 opens the account screen for a result with action
        // "default", 1 settings, 2 info and 3 help.
        shadowOf(activity).clickMenuItem(4);
        Intent account = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("default", account.getStringExtra("action"));

        shadowOf(activity).clickMenuItem(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Once the settings screen has been built, the punch distance default "15" is in the
        // shared preferences.
        assertEquals("15", prefs.getString("normal_punch_distance", ""));
        CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("vibrate");
        // A click through the preference screen, as a tap on the row would send, toggles the
        // unchecked box and saves the new value.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, indexOf(settings, "vibrate"), 0);
        assertTrue(vibrate.isChecked());
        assertTrue(prefs.getBoolean("vibrate", false));

        shadowOf(activity).clickMenuItem(2);
        InfoSettingsActivity info = Robolectric.buildActivity(InfoSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(3, info.getPreferenceScreen().getPreferenceCount());

        shadowOf(activity).clickMenuItem(3);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Orienteering v. 1.0", help.getTitle().toString());
        // The privacy text uses LinkMovementMethod so its links respond to taps.
        assertTrue(((TextView) help.findViewById(R.id.privacy_link)).getMovementMethod() instanceof LinkMovementMethod);
        // Up in the action bar finishes the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void registrationPromptOpensAccountCreationOrIsSkipped() {
        // With check_user_registered set, the screen shows a registration prompt on start; its
        // positive button opens account creation.
        prefs.edit().putBoolean("check_user_registered", true).commit();
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserAccountActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("create_account", create.getStringExtra("action"));

        // reset clears the latest-dialog record, so each start is checked against its own dialog
        // or its absence.
        ShadowAlertDialog.reset();
        start();
        // The negative button stores the skip flag, which keeps the prompt away on the third
        // start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("check_user_registered_skip", false));

        ShadowAlertDialog.reset();
        start();
        assertNull("no prompt once skipped", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fullVersionPromptUntilDontAskOrPaid() {
        // Clearing the skip flag set in setUp lets the full-version prompt show.
        prefs.edit().putBoolean("check_user_full_gpso_skip", false).commit();
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("check_user_full_gpso_skip", false));
        assertFalse("the paid flag is never set here", prefs.getBoolean("user_has_paid_android", false));

        // A paid user gets no prompt even with the skip flag cleared.
        prefs.edit().putBoolean("check_user_full_gpso_skip", false).putBoolean("user_has_paid_android", true).commit();
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void followsServerMaintenanceWhileShown() {
        // Realtime database node holding the server maintenance flag that the shown screen
        // follows.
        DatabaseReference maintenance = FirebaseDatabase.getInstance("https://app-database.example/").getReference("system/server_maintenance");
        start();
        try {
            // Setting the flag while the screen is shown must mark the server unavailable; finally
            // writes false back, so the last assertion and later tests see the server available.
            maintenance.setValue(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NetworkUtils.isServerAvailable());
        } finally {
            maintenance.setValue(false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(NetworkUtils.isServerAvailable());
    }
}
