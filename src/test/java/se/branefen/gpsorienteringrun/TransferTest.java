/*
 * Exercises publishing and fetching courses, maps and results through Firebase Auth, Realtime
 * Database and Storage, and the local sharing state read by SharedFilesStore. Each test signs in
 * as a fresh account. Content goes up through ResourceUploader, and the db and stored helpers then
 * check what landed in the database and storage. Downloads run FileDownloadActivity with an
 * itemtype extra, which these tests pair as 8 with courseid, 4 with mapid and 12 with resultid.
 * Deleting local files and sharing.xml, and sometimes signing in again, makes a download act like
 * one on another device. Callbacks arrive only while the main looper is drained, which await, db
 * and stored do.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import app.scanner.util.RaceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        for (String dir : new String[] {"courses", "mapids", "result"})
            new File(ctx.getFilesDir(), "gpsorienteering/" + dir).mkdirs();
        signIn();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * A random address gives a new account on every call, so a second call in a test acts as
     * another user. The current user is read without waiting on the task, so creating the account
     * must already have signed it in here.
     */
    private void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(id() + "@example.com", "secret1");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static String id() {
        // Eight lowercase hex characters: the same length that code entry requires.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Runs up to 500 rounds of draining the main looper and sleeping 10 ms, then asserts the
     * condition. A stuck operation fails the test after about five seconds instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Skips the sleep once the condition holds, so quick results add no delay.
            if (!done.getAsBoolean())
                Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private File file(String path) {
        return new File(ctx.getFilesDir(), "gpsorienteering/" + path);
    }

    /**
     * Returns the exact bytes written so that downloads can be compared byte for byte.
     */
    private byte[] write(String path, String text) throws Exception {
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
        return text.getBytes("UTF-8");
    }

    /**
     * done[0] records that the callback fired and done[1] whether it reported success. Arrays are
     * used because the lambda may only capture effectively final locals.
     */
    private void upload(boolean isPrivate, int mode, String name, String id, String title) throws Exception {
        boolean[] done = new boolean[2];
        new ResourceUploader().upload(ctx, (i, ok, m) -> { done[0] = true; done[1] = ok; }, isPrivate, mode, name, id, title);
        await(() -> done[0]);
        assertTrue(done[1]);
    }

    /**
     * Attaches a listener, drains the looper so the first value is delivered, then detaches it.
     * The result is null if the path has no value.
     */
    private Object db(String path) {
        Object[] value = new Object[1];
        ValueEventListener l = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        };
        Query q = FirebaseDatabase.getInstance("https://app-database.example/").getReference(path);
        q.addValueEventListener(l);
        shadowOf(Looper.getMainLooper()).idle();
        q.removeEventListener(l);
        return value[0];
    }

    /**
     * Existence is judged by whether a download URL can be fetched after one drain of the looper.
     */
    private boolean stored(String path) {
        Task<Uri> probe = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        shadowOf(Looper.getMainLooper()).idle();
        return probe.isSuccessful();
    }

    /**
     * Places raw text on the server through a scratch file, bypassing the uploader's packing so
     * that broken content can be tested.
     */
    private void store(String path, String data) throws Exception {
        write("junk", data);
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file("junk")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deflates the given text as a zlib stream, so a package header can be written by hand and
     * still unpack.
     */
    private void storePackage(String path, String kof) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(kof.getBytes("UTF-8"));
        }
        Files.write(file("junk").toPath(), bytes.toByteArray());
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file("junk")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity finishes itself, then pauses and stops it as leaving the screen
     * would. The controller is returned so its result can be read.
     */
    private <T extends Activity> ActivityController<T> run(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        await(c.get()::isFinishing);
        c.pause().stop();
        return c;
    }

    /**
     * An empty courseid makes the activity wait for typed input. The code is typed and submitted,
     * and the method returns without waiting for the download.
     */
    private FileDownloadActivity enterCode(String code) {
        Intent intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", "");
        FileDownloadActivity a = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
        a.codeInput.setText(code);
        a.findViewById(R.id.submit_request).performClick();
        return a;
    }

    /**
     * The latest dialog changes from the progress dialog once an error dialog is shown. The
     * error's title must be the download failure text, and its message is returned for the caller
     * to check.
     */
    private String failure(Intent intent) throws Exception {
        FileDownloadActivity a = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != a.progressDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.download_failed), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void publishedCourseIsAddedByCodeOnAnotherAccount() throws Exception {
        String id = id();
        byte[] gpx = write("courses/Forest(" + id + ").gpx", "<gpx>forest</gpx>");
        upload(false, 8, "Forest", id, "");
        // A published course is stored under protectedcourses as <id>.koc and listed with its name
        // under the account's published_courses.
        assertTrue(stored("protectedcourses/" + id + ".koc"));
        assertEquals("Forest", db("users/" + uid + "/resources/published_courses/" + id));
        assertTrue(new SharedFilesStore(ctx).isKnownAny(id));

        file("courses/Forest(" + id + ").gpx").delete();
        file("sharing.xml").delete();
        // With the local file and sharing.xml gone and a new account signed in, the course can
        // only come from the server.
        signIn();
        FileDownloadActivity a = enterCode(id);
        await(a::isFinishing);
        assertArrayEquals(gpx, Files.readAllBytes(file("courses/Forest(" + id + ").gpx").toPath()));
        // Success is reported with result code 219, and the typed code comes back in the "code"
        // extra.
        assertEquals(219, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getStringExtra("code"));
        assertTrue(new SharedFilesStore(ctx).isCourseKnown(id));
        assertEquals("Forest", db("users/" + uid + "/resources/downloaded_courses/" + id));
        // No .koc or .kof package is left in the gpsorienteering folder after unpacking.
        assertFalse(file(id + ".koc").exists() || file(id + ".kof").exists());
    }

    @Test
    public void codeOfWrongLengthIsRefused() {
        // Seven characters: refused with a toast before any download starts, so no progress dialog
        // exists.
        FileDownloadActivity a = enterCode("abc1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.enter_code_8_char), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(a.progressDialog);
    }

    @Test
    public void unknownCodeShowsFailureUnlessCancelled() throws Exception {
        // A courseid in the intent starts the download at once. The failure message begins with
        // the file-not-found text.
        assertTrue(failure(new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", "zz999999"))
                .startsWith(ctx.getString(R.string.file_not_found)));

        // Clears the dialog left by the first run so that the checks below see only this
        // activity's dialogs.
        ShadowAlertDialog.reset();
        FileDownloadActivity b = enterCode("zz999999");
        // Cancelling the progress dialog finishes the activity with a toast. The progress dialog
        // stays the latest, so no error dialog follows.
        b.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        assertEquals(ctx.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(b.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mapAndResultsAreDownloadedByTheirIds() throws Exception {
        String map = id(), result = id(), course = id();
        byte[] xml = write("mapids/" + map + ".xml", "<calibration><mapinfo mapid=\"" + map + "\" name=\"Forest map\"/></calibration>");
        byte[] jpg = write("mapids/" + map + ".jpg", "jpeg bytes");
        byte[] gpx = write("result/Forest 240301 1000 " + result + ".gpx", "<gpx>run</gpx>");
        // Mode 4 uploads a map, and mode 12 uploads a result whose last argument is the course id.
        upload(false, 4, "Forest map", map, "");
        upload(false, 12, "Forest 240301 1000 " + result, result, course);
        // Map files are stored under the unpacked form of the map id, with a .koe extension.
        assertTrue(stored("protectedmaps/" + RaceUtils.unpackPairs(map) + ".koe"));
        file("mapids/" + map + ".xml").delete();
        file("mapids/" + map + ".jpg").delete();
        file("sharing.xml").delete();

        Intent intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 4).putExtra("mapid", map);
        ActivityController<FileDownloadActivity> c = run(FileDownloadActivity.class, intent);
        assertEquals(219, shadowOf(c.get()).getResultCode());
        assertArrayEquals(xml, Files.readAllBytes(file("mapids/" + map + ".xml").toPath()));
        assertArrayEquals(jpg, Files.readAllBytes(file("mapids/" + map + ".jpg").toPath()));
        assertEquals("Forest map", db("users/" + uid + "/resources/downloaded_maps/" + map));

        intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 12).putExtra("resultid", result).putExtra("courseid", course);
        c = run(FileDownloadActivity.class, intent);
        assertEquals(219, shadowOf(c.get()).getResultCode());
        // The downloaded result is saved as <resultid>.gpx, not under the longer name it had when
        // uploaded.
        assertArrayEquals(gpx, Files.readAllBytes(file("result/" + result + ".gpx").toPath()));
        assertTrue(new SharedFilesStore(ctx).isResultKnown(result));
    }

    @Test
    public void corruptPackageAndUndecryptableMapFail() throws Exception {
        String course = id(), map = id();
        // Text that is not deflated must fail the course download and write nothing into courses.
        store("protectedcourses/" + course + ".koc", "not deflated");
        Intent intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", course);
        failure(intent);
        assertEquals(0, file("courses").list().length);

        store("protectedmaps/" + RaceUtils.unpackPairs(map) + ".koe", "not encrypted");
        intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 4).putExtra("mapid", map);
        // A map object that does not decrypt must fail with the decryption message and leave no
        // calibration file.
        assertEquals(ctx.getString(R.string.decryption_failed), failure(intent));
        assertFalse(file("mapids/" + map + ".xml").exists());
    }

    @Test
    public void packageShorterThanItsHeaderFails() throws Exception {
        String shortBody = id(), shortName = id();
        // Here 20 matches the length of the file name. The package ends with only "<gpx>" after
        // the next length field.
        storePackage("protectedcourses/" + shortBody + ".koc", "1:20:Forest(" + shortBody + ").gpx100:<gpx>");
        Intent intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", shortBody);
        assertEquals(ctx.getString(R.string.parse_failed), failure(intent));

        // Here the name itself is cut off after four of the twenty characters. Both cases must be
        // reported as a parse failure.
        storePackage("protectedcourses/" + shortName + ".koc", "1:20:Fore");
        intent = new Intent(ctx, FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", shortName);
        assertEquals(ctx.getString(R.string.parse_failed), failure(intent));
    }

    @Test
    public void uploadOfMissingFileFailsAndIsNotRecorded() throws Exception {
        String id = id();
        boolean[] done = new boolean[2];
        // No course file exists for this id. The callback must still fire, with a failure, and
        // leave nothing in storage or in the database.
        new ResourceUploader().upload(ctx, (i, ok, m) -> { done[0] = true; done[1] = ok; }, false, 8, "Gone", id, "");
        await(() -> done[0]);
        assertFalse(done[1]);
        assertFalse(stored("protectedcourses/" + id + ".koc"));
        assertNull(db("users/" + uid + "/resources/published_courses/" + id));
    }

    @Test
    public void sharedNameWithQuoteIsKeptInTheSharingState() throws Exception {
        String id = id();
        write("courses/The \"Big\" run(" + id + ").gpx", "<gpx/>");
        upload(false, 8, "The \"Big\" run", id, "");
        SharedFilesStore store = new SharedFilesStore(ctx);
        // A new SharedFilesStore rereads the saved state, so the quoted title must survive being
        // written and read back.
        assertTrue(store.isCourseKnown(id));
        assertEquals("The \"Big\" run", ((TrackFileInfo) store.uploadedCourses.lastElement()).title);
    }

    @Test
    public void qrScanOnMainScreenAddsTheCourse() throws Exception {
        String id = id();
        // The GPX carries the course id and a route name. The name is what the course list shows
        // at the end.
        write("courses/Lake run(" + id + ").gpx", "<gpx><metadata><extensions><courseid>" + id
                + "</courseid><racetype>0</racetype></extensions></metadata><rte><name>Lake run</name></rte></gpx>");
        upload(false, 8, "Lake run", id, "");
        file("courses/Lake run(" + id + ").gpx").delete();
        file("sharing.xml").delete();
        // Set before MainActivity is built; the click sequence below relies on this start-up
        // state.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("check_user_full_gpso_skip", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first fragment is the course list. Its button opens a chooser, and item 1 starts the
        // scan.
        Fragment courses = main.get().getSupportFragmentManager().getFragments().get(0);
        courses.getView().findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(49374, scan.requestCode);
        // The scanned link carries the code as coursecode, and the screen turns it into a download
        // started with request code 47.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://share.example/?coursecode=" + id));
        ShadowActivity.IntentForResult download = shadow.getNextStartedActivityForResult();
        assertEquals(47, download.requestCode);
        FileDownloadActivity a = run(FileDownloadActivity.class, download.intent).get();
        assertTrue(file("courses/Lake run(" + id + ").gpx").exists());

        // The download result is delivered between pause and resume, the order in which a screen
        // gets a result back from another activity.
        main.pause();
        shadow.receiveResult(download.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        main.resume();
        ListView list = courses.getView().findViewById(R.id.runlist);
        // The first row's first child must show the route name from the downloaded GPX.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("Lake run", ((TextView) row.getChildAt(0)).getText().toString());
    }

    @Test
    public void syncBringsBackAccountItemsSendsPendingAndGoesOn() throws Exception {
        String pub = id(), other = id(), mine = id();
        // Person data is written under the account before sync starts.
        FirebaseDatabase.getInstance("https://app-database.example/").getReference("users/" + uid + "/persondata")
                .setValue(java.util.Map.of("name", "Anna", "email", "anna@example.com"));
        byte[] pubGpx = write("courses/Pub(" + pub + ").gpx", "<gpx>pub</gpx>");
        byte[] otherGpx = write("courses/Other(" + other + ").gpx", "<gpx>other</gpx>");
        upload(false, 8, "Pub", pub, "");
        upload(true, 8, "Other", other, "");
        upload(true, 8, "Other", other, "");  // an update: listed under updated_resources
        // Removing every local course and sharing.xml leaves only the account's server entries to
        // restore from. A pending private item is then saved locally for sync to send.
        for (String f : file("courses").list())
            new File(file("courses"), f).delete();
        file("sharing.xml").delete();
        write("courses/Mine(" + mine + ").gpx", "<gpx>mine</gpx>");
        SharedFilesStore pending = new SharedFilesStore(ctx);
        pending.addPrivateItem(8, mine, "Mine", "");
        pending.save(ctx);

        SynchronizeAtStartActivity start = Robolectric.buildActivity(SynchronizeAtStartActivity.class).setup().get();
        ShadowActivity.IntentForResult sync = shadowOf(start).getNextStartedActivityForResult();
        // The start screen launches device sync for a result, and run waits until sync finishes.
        ActivityController<SynchronizeDeviceActivity> c = run(SynchronizeDeviceActivity.class, sync.intent);
        assertArrayEquals(pubGpx, Files.readAllBytes(file("courses/Pub(" + pub + ").gpx").toPath()));
        assertArrayEquals(otherGpx, Files.readAllBytes(file("courses/Other(" + other + ").gpx").toPath()));
        assertTrue(new SharedFilesStore(ctx).isKnownAny(pub));
        // A successful sync stores a last-update-check time other than the default "0".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lastcheckforupdate", "0").equals("0"));
        // The pending upload can complete after the sync screen has finished, so it is awaited
        // separately.
        await(() -> !new SharedFilesStore(ctx).hasPrivateItem(mine));
        assertTrue(stored("privatecourses/" + uid + "/" + mine + ".koc"));
        assertEquals("Mine", db("users/" + uid + "/resources/private_courses/" + mine));

        // Passing sync's result code back to the start screen must make it open MainActivity.
        shadowOf(start).receiveResult(sync.intent, shadowOf(c.get()).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteOnServerClearsEntriesAndAlreadyGoneCountsAsDeleted() throws Exception {
        String result = id(), course = id();
        write("result/Run " + result + ".gpx", "<gpx/>");
        upload(false, 12, "Run " + result, result, course);
        // The published_results entry holds the course id, which is also the storage subfolder
        // used for the delete.
        assertEquals(course, db("users/" + uid + "/resources/published_results/" + result));

        Intent intent = new Intent(ctx, FileDeleteOnServerActivity.class).putExtra("private", false).putExtra("itemtype", 12)
                .putExtra("idcode", result).putExtra("subfolder", course).putExtra("prompt_user", false);
        // The second run finds nothing on the server and must still report 219 and leave every
        // entry cleared, so a delete of something already gone counts as done.
        for (int i = 0; i < 2; i++) {
            ActivityController<FileDeleteOnServerActivity> c = run(FileDeleteOnServerActivity.class, intent);
            assertEquals(219, shadowOf(c.get()).getResultCode());
            assertFalse(stored("protectedresult/" + course + "/" + result + ".koc"));
            assertNull(db("users/" + uid + "/resources/published_results/" + result));
            assertFalse(new SharedFilesStore(ctx).isResultKnown(result));
        }
    }
}
