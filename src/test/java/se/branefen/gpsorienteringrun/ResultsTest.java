/*
 * Tests result handling under Robolectric with native graphics. Results are written as GPX files
 * in the format the race produces, and online results are seeded in a Firebase database. The tests
 * drive the per-course results list, the single-result table, the profile chart, publishing to
 * Firebase Storage, deletion, and the resultcache.xml cache on disk. waitFor pumps the main looper
 * until an asynchronous condition holds, such as cache listeners finishing, the list filling, or
 * an upload appearing. Several tests also check the refresh_fragment_results preference as a side
 * effect.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.InflaterInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.scanner.util.RaceUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result GPX files and resultcache.xml both live in this folder.
     */
    private final File resultDir = new File(app.getFilesDir(), "gpsorienteering/result");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private static final long T0 = 1714557600000L; // 2024-05-01 10:00:00 UTC
    /**
     * Local result name used by most tests; the list and cache tests expect this exact name back.
     */
    private static final String FILE = "Forest 240501 1000 annaAAAA.gpx";
    // Two legs of {lat, lon, elevation, seconds after T0}: 5:00 each (the 1 s between them counts).
    private static final double[][] LEG1 = {{59.0, 18.0, 100, 0}, {59.0005, 18.0, 104, 150}, {59.001, 18.0, 110, 300}};
    /**
     * Each leg gains 0.001° of latitude, about 111 m, so two legs give 222 m in 600 s, shown as
     * 10:00.
     */
    private static final double[][] LEG2 = {{59.001, 18.0, 110, 301}, {59.0015, 18.0, 95, 450}, {59.002, 18.0, 90, 600}};
    /**
     * Marks a leg's trkseg as punched by hand; that leg's row then shows "M".
     */
    private static final String MANUAL = "<extensions><manual_punch>true</manual_punch></extensions>";

    @After
    public void signOut() {
        // Keeps an anonymous sign-in from a publish test out of the tests that follow.
        FirebaseAuth.getInstance().signOut();
    }

    // A result as RaceResult.writeGpx writes it; ext[i] holds leg i's trkseg extensions. The route
    // has the start and one control at the end of each leg.
    private String writeResult(String file, String courseId, String id, String[] ext, double[][]... legs) throws Exception {
        // Start time is T0. The course id and result id sit in the metadata extensions, and the
        // user name Anna sits in the track extensions.
        StringBuilder g = new StringBuilder("<gpx><metadata><text>GpsOrientering</text><time>" + iso(0)
                + "</time><extensions><map>Map</map><courseid>" + courseId + "</courseid><racetype>0</racetype><resultid>" + id
                + "</resultid></extensions></metadata><trk><extensions><username>Anna</username></extensions><name>Forest</name>");
        for (int i = 0; i < legs.length; i++) {
            g.append("<trkseg>");
            for (double[] p : legs[i]) {
                g.append("<trkpt lon=\"" + p[1] + "\" lat=\"" + p[0] + "\"><ele>" + p[2] + "</ele><time>" + iso(p[3]) + "</time><pdop>3</pdop></trkpt>");
            }
            // A null ext writes no extensions for any leg.
            g.append(ext == null ? "" : ext[i]).append("</trkseg>");
        }
        g.append("</trk><rte><name>Forest</name>");
        // Writes legs + 1 route points. C0 is the first point of leg 0, and Ci is the last point
        // of leg i-1, so two legs give C0, C1 and C2.
        for (int i = 0; i <= legs.length; i++) {
            double[] p = i == 0 ? legs[0][0] : legs[i - 1][legs[i - 1].length - 1];
            g.append("<rtept lon=\"" + p[1] + "\" lat=\"" + p[0] + "\"><name>C" + i + "</name><type>Control</type><ele>" + (int) p[2] + "</ele></rtept>");
        }
        String gpx = g.append("</rte></gpx>").toString();
        write(new File(resultDir, file), gpx);
        return gpx;
    }

    // Track times that cannot be read all become 0, so more route points count as controls than
    // there are legs, and loading the result throws.
    private void writeCorrupt(String file) throws Exception {
        // The regex matches every time ending in Z, in both the metadata and the track. The extra
        // X gives one leg three route controls.
        String gpx = writeResult(file, "crs00009", "resX0009", null, LEG1);
        write(new File(resultDir, file), gpx.replaceAll("<time>[^<]*Z</time>", "<time>garbled</time>")
                .replace("</rte>", "<rtept lon=\"18.0\" lat=\"59.0\"><name>X</name><type>Control</type></rtept></rte>"));
    }

    private static String iso(double seconds) {
        // Seconds become milliseconds after T0, so iso(150) is the time 150000 ms after T0.
        return RaceUtils.formatIsoUtc(new Date(T0 + (long) (seconds * 1000)));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private void online(String courseId, String key, String id, String user, long score, long seconds, boolean finished,
                        long manual, long forced, long pauses, String support) {
        Map<String, Object> m = new HashMap<>();
        m.put("resultid", id);
        m.put("username", user);
        m.put("score", score);
        m.put("time", seconds);
        m.put("hasFinished", finished);
        m.put("manualPunch", manual);
        m.put("forcedPunch", forced);
        m.put("pauses", pauses);
        m.put("usedSupport", support);
        m.put("starttime", "2024-05-01 08:00:00");
        // The first test gives key k1 the local result's id, so the list can be checked for
        // showing that result only once.
        FirebaseDatabase.getInstance("https://results-db.example/").getReference("protectedcourses/" + courseId + "/result/" + key + "/keydata").setValue(m);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 400 rounds of idle plus 25 ms, about 10 s. The sleep lets work on other threads
        // progress and post back to the main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Ends with a failing assertion on timeout, so a test never continues on state that is not
        // ready.
        assertTrue(done.getAsBoolean());
    }

    private void buildCache() throws Exception {
        // Constructing the cache with a callback starts a rebuild; the static pendingListeners
        // empties when it is done.
        new ResultCache(app, () -> { });
        waitFor(() -> ResultCache.pendingListeners.isEmpty());
    }

    private ResultForOneCourseTableActivity courseResults(String courseId, int raceType) throws Exception {
        // racetype 2 makes the list rank by score, as the rogaining test shows.
        Intent intent = new Intent(app, ResultForOneCourseTableActivity.class).putExtra("courseid", courseId)
                .putExtra("coursename", "Forest").putExtra("racetype", raceType);
        ResultForOneCourseTableActivity activity = Robolectric.buildActivity(ResultForOneCourseTableActivity.class, intent).setup().get();
        // The list is filled from the cache, so its listeners must finish before the rows are
        // read.
        waitFor(() -> ResultCache.pendingListeners.isEmpty());
        return activity;
    }

    // The row's texts as the list shows them, empty columns left out.
    private static String row(ListView list, int i, String... keys) {
        Map m = (Map) list.getAdapter().getItem(i);
        StringBuilder s = new StringBuilder();
        for (String key : keys) {
            // Empty columns are skipped, so a result with no marks reads like "2 Anna 10:00".
            if (!m.get(key).equals("")) s.append(s.length() == 0 ? "" : " ").append(m.get(key));
        }
        return s.toString();
    }

    private ResultTableActivity open(String file, String courseId) {
        Intent intent = new Intent(app, ResultTableActivity.class).putExtra("resultfile", file).putExtra("courseid", courseId);
        return Robolectric.buildActivity(ResultTableActivity.class, intent).setup().get();
    }

    private static Task<Uri> storageProbe(String path) {
        // The download URL works as an existence check: the task succeeds only if the object is
        // stored.
        Task<Uri> probe = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        shadowOf(Looper.getMainLooper()).idle();
        return probe;
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseResultsMergeLocalAndOnlineWithoutDoublesRankedWithMarks() throws Exception {
        writeResult(FILE, "crs00001", "resA0001", null, LEG1, LEG2);
        online("crs00001", "k1", "resA0001", "Anna online", 0, 700, true, 0, 0, 0, "-");
        online("crs00001", "k2", "resB0002", "Bo", 0, 500, true, 1, 0, 1, "voice");
        online("crs00001", "k3", "resC0003", "Cia", 0, 100, false, 0, 0, 0, "-");
        online("crs00001", "k4", "resD0004", "Dan", 0, 400, true, 0, 1, 0, "-");

        ResultForOneCourseTableActivity activity = courseResults("crs00001", 0);
        ListView list = activity.findViewById(R.id.courseresultlist);
        waitFor(() -> list.getAdapter().getCount() == 4);
        String[] keys = {"place", "name", "result", "manual", "paused", "support"};
        assertEquals("1 Bo 8:20 M P S", row(list, 0, keys));
        assertEquals("2 Anna 10:00", row(list, 1, keys));
        assertEquals("DSQ Dan 6:40 F", row(list, 2, keys));
        assertEquals("DNF Cia ---", row(list, 3, keys));

        // Row 1 is Anna's local result, so the click opens the file on disk.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultTableActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FILE, started.getStringExtra("resultfile"));
    }

    @Test
    public void rogainingRanksHigherScoreBeforeShorterTime() throws Exception {
        // Eva's 50 points beat Fia's 40 despite a longer time: 3000 s reads 50:00 and 2000 s reads
        // 33:20.
        online("crs00002", "k1", "resF0001", "Fia", 40, 2000, true, 0, 0, 0, "-");
        online("crs00002", "k2", "resE0002", "Eva", 50, 3000, true, 0, 0, 0, "-");
        ListView list = courseResults("crs00002", 2).findViewById(R.id.courseresultlist);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("1 Eva 50 50:00", row(list, 0, "place", "name", "score", "result"));
        assertEquals("2 Fia 40 33:20", row(list, 1, "place", "name", "score", "result"));
    }

    @Test
    public void resultDetailsShowEachControlAndTotals() throws Exception {
        writeResult(FILE, "crs00003", "resA0003", new String[] {"", MANUAL}, LEG1, LEG2);
        ResultTableActivity activity = open(FILE, "crs00003");
        assertEquals("Forest", activity.getTitle().toString());
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.result_name)).getText().toString());
        TableLayout table = activity.findViewById(R.id.result_splits);
        assertEquals(3, table.getChildCount());
        String[] expected = {"1 C1 5:00 5:00 111 m ", "2 C2 5:00 10:00 111 m M"};
        for (int r = 1; r < 3; r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            StringBuilder s = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) s.append(c == 0 ? "" : " ").append(((TextView) row.getChildAt(c)).getText());
            assertEquals(expected[r - 1], s.toString());
        }
        assertEquals("Time: 10:00\nDistance: 222 m", ((TextView) activity.findViewById(R.id.result_totals)).getText().toString());

        // Rogaining, values 25 and 45, leg 1 punched by hand, 3 min over the limit: 70 - 4 - 4 x 3.
        String rogain = writeResult(FILE, "crs00013", "resA0013", new String[] {MANUAL, ""}, LEG1, LEG2).replace("<racetype>0</racetype>",
                "<racetype>2</racetype><racetimelimit>7</racetimelimit><racepenalty_manual>4</racepenalty_manual>")
                .replace("<name>C1</name>", "<name>C1</name><value>25</value>").replace("<name>C2</name>", "<name>C2</name><value>45</value>");
        // Overwrites FILE, so the second open reads the rogaining version.
        write(new File(resultDir, FILE), rogain);
        activity = open(FILE, "crs00013");
        assertTrue(((TextView) activity.findViewById(R.id.result_totals)).getText().toString().endsWith("Score: 54"));
    }

    @Test
    public void anOnlineOnlyResultIsDownloadedBeforeItIsShown() throws Exception {
        // The file is not on disk, so the table asks FileDownloadActivity for item type 12 with
        // the result and course ids.
        ResultTableActivity activity = open("resB0012.gpx", "crs00012");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("itemtype", 0));
        assertEquals("resB0012 crs00012", intent.getStringExtra("resultid") + " " + intent.getStringExtra("courseid"));

        writeResult("resB0012.gpx", "crs00012", "resB0012", null, LEG1, LEG2);
        // Once the file exists, result code 219 makes the table load and show it.
        shadowOf(activity).receiveResult(intent, 219, null);
        assertEquals("Forest", activity.getTitle().toString());
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.result_splits)).getChildCount());
    }

    @Test
    public void unreadableResultIsReportedAndClosed() throws Exception {
        writeCorrupt("Bad 240501 1000 badXXXXX.gpx");
        ResultTableActivity activity = open("Bad 240501 1000 badXXXXX.gpx", "crs00009");
        // The positive button of the error dialog closes the screen.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void publishPunchesOnlyFromTheResult() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        String gpx = writeResult(FILE, "crs00004", "resP0004", null, LEG1, LEG2);
        // Writes a course file for crs00004 alongside the result.
        write(new File(app.getFilesDir(), "gpsorienteering/courses/Forest(crs00004).gpx"), gpx);
        ResultTableActivity activity = open(FILE, "crs00004");
        View publish = activity.findViewById(R.id.result_publish);
        publish.performClick();
        // The negative choice publishes only the punches, as the uploaded content below confirms.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        // The publish button is hidden once the upload has finished.
        waitFor(() -> publish.getVisibility() == View.GONE);

        File copy = new File(app.getCacheDir(), "copy.koc");
        FirebaseStorage.getInstance().getReference().child("protectedresult/crs00004/resP0004.koc").getFile(Uri.fromFile(copy));
        shadowOf(Looper.getMainLooper()).idle();
        // The uploaded .koc object is zlib-deflated, so it is inflated before the text is read.
        String content = new String(new InflaterInputStream(Files.newInputStream(copy.toPath())).readAllBytes(), "UTF-8");
        assertTrue(content.contains("<punches_only>true</punches_only>"));
        assertFalse(new File(resultDir, "Forest 240501 1000 annaAAAApunchonly.gpx").exists());
        assertTrue(prefs.getBoolean("refresh_fragment_results", false));
        // The shared-files store entry for this result is marked as not downloaded.
        assertFalse(new SharedFilesStore(app).findResult(RaceUtils.stripExtension(FILE)).downloaded);

        shadowOf(activity).clickMenuItem(1); // delete in the same visit goes to the server too
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(FileDeleteOnServerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishCompleteFromTheCourseResults() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        writeResult(FILE, "crs00010", "resQ0010", null, LEG1, LEG2);
        buildCache();
        ResultForOneCourseTableActivity activity = courseResults("crs00010", 0);
        activity.findViewById(R.id.publish).performClick();
        // The positive choice publishes the complete result.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> storageProbe("protectedresult/crs00010/resQ0010.koc").isSuccessful());
        waitFor(() -> prefs.getBoolean("refresh_fragment_results", false));

        activity.findViewById(R.id.publish).performClick();
        // A second publish of the same result gives only a toast.
        assertEquals(app.getString(R.string.uploaded_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileIsDrawnAndItsTogglesRemembered() throws Exception {
        writeResult(FILE, "crs00005", "resR0005", null, LEG1, LEG2);
        ResultTableActivity result = open(FILE, "crs00005");
        result.findViewById(R.id.result_profile).performClick();
        Intent intent = shadowOf(result).getNextStartedActivity();
        // 600000 ms is the 10:00 total of the two legs.
        assertEquals(600000, intent.getLongExtra("totaltime", 0));

        ResultProfileActivity profile = Robolectric.buildActivity(ResultProfileActivity.class, intent).setup().get();
        // Average speed is shown by default and saved as true.
        assertTrue(prefs.getBoolean("profile_show_avg_speed", false));
        View view = ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(altitudePixels(view) > 0);
        assertFalse(profile.isFinishing());

        // Menu item 2 hides the altitude. The saved false flag is read back when a new profile
        // screen is built.
        shadowOf(profile).clickMenuItem(2); // hide altitude
        assertFalse(prefs.getBoolean("profile_show_altitude", true));
        assertEquals(0, altitudePixels(view));
        ResultProfileActivity again = Robolectric.buildActivity(ResultProfileActivity.class, intent).setup().get();
        assertFalse((Boolean) ReflectionHelpers.getField(again, "showAltitude"));
    }

    @Test
    public void aPointWithoutAltitudeKeepsTheAltitudeScale() throws Exception {
        // Leg 2's middle point has elevation 0, and the rest lie between 90 and 110 m. The test
        // expects the altitude scale to stay at 50 to 150 m.
        writeResult(FILE, "crs00014", "resX0014", null, LEG1, new double[][] {{59.001, 18.0, 110, 301}, {59.0015, 18.0, 0, 450}, {59.002, 18.0, 90, 600}});
        Intent intent = new Intent(app, ResultProfileActivity.class).putExtra("resultfile", FILE).putExtra("totaltime", 600000L);
        ResultProfileActivity profile = Robolectric.buildActivity(ResultProfileActivity.class, intent).setup().get();
        // The view is drawn before the min and max fields are read.
        altitudePixels(((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(50.0, (double) ReflectionHelpers.getField(profile, "minAltitude"), 0);
        assertEquals(150.0, (double) ReflectionHelpers.getField(profile, "maxAltitude"), 0);
    }

    private static int altitudePixels(View view) {
        // Draws the view into an ARGB bitmap of its size and counts pixels of exactly 0xFF0080FF,
        // the colour these tests take as the altitude line. A count of 0 means no altitude is
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == 0xFF0080FF) count++;
            }
        }
        return count;
    }

    @Test
    public void deleteLocalResultRefreshesBothLists() throws Exception {
        writeResult(FILE, "crs00006", "resS0006", null, LEG1, LEG2);
        buildCache();
        ResultForOneCourseTableActivity list = courseResults("crs00006", 0);
        ListView rows = list.findViewById(R.id.courseresultlist);
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ResultTableActivity result = Robolectric.buildActivity(ResultTableActivity.class, intent).setup().get();

        shadowOf(result).clickMenuItem(1);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(resultDir, FILE).exists());
        assertTrue(result.isFinishing());
        assertEquals(219, shadowOf(result).getResultCode());
        assertTrue(prefs.getBoolean("refresh_fragment_results", false));

        shadowOf(list).receiveResult(intent, 219, null);
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertFalse(new String(Files.readAllBytes(new File(resultDir, "resultcache.xml").toPath())).contains(FILE));
    }

    @Test
    public void deletePublishedResultRemovesItFromTheServerToo() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        writeResult(FILE, "crs00007", "resT0007", null, LEG1, LEG2);
        SharedFilesStore store = new SharedFilesStore(app);
        // Registers the result in the shared-files store as item type 12, so deleting it goes
        // through the server.
        store.addFile(12, true, "resT0007", RaceUtils.stripExtension(FILE), "crs00007");
        store.save(app);
        // Uploads the result so the server copy exists before the delete.
        FirebaseStorage.getInstance().getReference().child("protectedresult/crs00007/resT0007.koc").putFile(Uri.fromFile(new File(resultDir, FILE)));
        assertTrue(storageProbe("protectedresult/crs00007/resT0007.koc").isSuccessful());

        ResultTableActivity result = open(FILE, "crs00007");
        shadowOf(result).clickMenuItem(1);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(result).getNextStartedActivity();
        assertEquals(FileDeleteOnServerActivity.class.getName(), intent.getComponent().getClassName());
        FileDeleteOnServerActivity delete = Robolectric.buildActivity(FileDeleteOnServerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The server delete screen reports success with 219.
        assertEquals(219, shadowOf(delete).getResultCode());

        // On 219 the result screen deletes the local file and closes. The stored object and the
        // store's record are both gone.
        shadowOf(result).receiveResult(intent, 219, null);
        assertFalse(new File(resultDir, FILE).exists());
        assertTrue(result.isFinishing());
        assertFalse(storageProbe("protectedresult/crs00007/resT0007.koc").isSuccessful());
        assertFalse(new SharedFilesStore(app).isResultKnown("resT0007"));
    }

    @Test
    public void cacheIsRebuiltFromTheGpxFilesListingACorruptOne() throws Exception {
        writeResult(FILE, "crs00008", "resU0008", new String[] {"", MANUAL}, LEG1, LEG2);
        writeCorrupt("Bad 240502 1200 badXXXXX.gpx");
        writeResult("dlRes008.gpx", "crs00008", "dlRes008", null, LEG1); // a downloaded result
        buildCache();

        Vector entries = new ResultCache(app, () -> { }).getResults();
        assertEquals(2, entries.size());
        for (Object o : entries) {
            ResultEntry e = (ResultEntry) o;
            if (e.fileName.equals(FILE)) {
                assertEquals("Anna resU0008 crs00008 Forest 600000 3 222 true false 2024-05-01 10:00",
                        e.username + " " + e.resultId + " " + e.courseId + " " + e.courseName + " " + e.time + " " + e.nbCheckpoints
                                + " " + e.courseLength + " " + e.manualPunch + " " + e.aborted + " " + e.startTime);
            } else {
                assertEquals(app.getString(R.string.corrupt_file), e.username);
                assertTrue(e.aborted);
            }
        }
        // The rebuilt cache file carries file version 5.
        assertTrue(new String(Files.readAllBytes(new File(resultDir, "resultcache.xml").toPath())).contains("<fileversion>5</fileversion>"));
    }

    @Test
    public void anUnreadableNewResultLeavesTheCacheWhole() throws Exception {
        writeResult(FILE, "crs00015", "resY0015", null, LEG1, LEG2);
        buildCache();
        String bad = "Forest 240504 0900 annaAAAA.gpx";
        // An empty <gpx></gpx> holds no result to read.
        write(new File(resultDir, bad), "<gpx></gpx>");
        // Adding the unreadable file leaves the earlier entry in both the cache and
        // resultcache.xml.
        assertEquals(1, new ResultCache(app, bad).getResultsByCourse("crs00015").size());
        assertTrue(new String(Files.readAllBytes(new File(resultDir, "resultcache.xml").toPath())).contains(FILE));
    }

    @Test
    public void aFileThatCannotBeCreatedIsReportedWhenTheWriterOpensIt() {
        // A missing folder makes the writer's constructor throw a RuntimeException wrapping
        // FileNotFoundException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new XmlWriter(new File(resultDir, "missing/resultcache.xml")));
        assertTrue(e.getCause() instanceof FileNotFoundException);
    }

    @Test
    public void cacheFollowsSavesAndDeletes() throws Exception {
        writeResult(FILE, "crs00011", "resV0011", null, LEG1, LEG2);
        buildCache();
        String second = "Forest 240503 0900 annaAAAA.gpx";
        writeResult(second, "crs00011", "resW0011", null, LEG1);
        // Constructing with a file name adds that file to the saved cache next to the earlier
        // entry.
        new ResultCache(app, second);
        String xml = new String(Files.readAllBytes(new File(resultDir, "resultcache.xml").toPath()));
        assertTrue(xml.contains(FILE) && xml.contains(second));

        // Once a file is deleted on disk, a rebuild drops its entry from both the list and
        // resultcache.xml.
        new File(resultDir, FILE).delete();
        Vector entries = new ResultCache(app, () -> { }).getResults();
        assertEquals(1, entries.size());
        assertEquals(second, ((ResultEntry) entries.get(0)).fileName);
        assertFalse(new String(Files.readAllBytes(new File(resultDir, "resultcache.xml").toPath())).contains(FILE));
    }
}
