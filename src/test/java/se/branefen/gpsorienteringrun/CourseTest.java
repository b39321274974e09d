/*
 * Robolectric tests of the course screens. Each test writes course gpx files and map images with
 * calibration under the app's files directory, in the formats the app reads. It then opens
 * CourseActivity or EditCourseActivity with a courseid extra and checks what they draw, show,
 * start, delete or ask for. Views are rasterised and their pixels counted by colour, while menus
 * and dialogs are clicked and then the main looper is advanced so posted work runs. Firebase
 * sign-in state, the maintenance flag and SDK_INT are shared static state, so they are reset
 * around each test.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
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
public class CourseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the app data the tests write; courses, mapids and export are subfolders of it.
     */
    private final File root = new File(app.getFilesDir(), "gpsorienteering");
    /**
     * Rows are latitude, longitude and elevation. They lie inside writeMap's calibrated box.
     * Elevations 100, 150 and 120 give the profile text "Climb: 50 m (100 - 150 m)".
     */
    private static final double[][] THREE = {{59.005, 18.0, 100}, {59.0, 18.01, 150}, {58.995, 18.02, 120}};

    /**
     * Runs both before and after every test, so a sign-in made by one test never reaches another.
     */
    @Before
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    // A course gpx as Course.load reads it; meta goes into the metadata extensions, and a fourth value
    // in a point makes it a gate control without an angle.
    private void writeCourse(String id, String mapId, String meta, double[][] points) throws Exception {
        // The same map id fills both the map and mapid tags; the course id goes into courseid.
        StringBuilder gpx = new StringBuilder("<gpx><metadata><extensions><map>" + mapId + "</map><mapid>" + mapId
                + "</mapid><courseid>" + id + "</courseid><racetype>0</racetype>" + meta + "</extensions></metadata><rte><name>Forest</name>");
        for (int i = 0; i < points.length; i++) {
            // Controls are named 30, 31, 32 and so on by index, and elevation is truncated to
            // whole metres.
            gpx.append("<rtept lon=\"" + points[i][1] + "\" lat=\"" + points[i][0] + "\"><name>" + (30 + i) + "</name><type>Control</type><ele>"
                    + (int) points[i][2] + "</ele>" + (points[i].length > 3 ? "<kind>gatecontrol</kind>" : "") + "</rtept>");
        }
        new File(root, "courses").mkdirs();
        // The file name comes from RaceUtils.gpxFileName, which the delete tests also use to check
        // whether the file still exists.
        write(new File(root, "courses/" + RaceUtils.gpxFileName("Forest", id)), gpx + "</rte></gpx>");
    }

    // A 400x400 green map image and its calibration (MapCalibration's format).
    private void writeMap(String mapId, boolean calibrated) throws Exception {
        new File(root, "mapids").mkdirs();
        // Two calibration points pin image corner (0,0) to 59.01/17.99 and corner (400,400) to
        // 58.99/18.03. The first point's coordset follows the calibrated flag, so false yields a
        // map the app treats as uncalibrated.
        String point = "<calibrationpoint%d><coordset>%b</coordset><lat>%s</lat><lon>%s</lon><mapset>true</mapset><mapx>%d</mapx><mapy>%d</mapy></calibrationpoint%d>";
        write(new File(root, "mapids/" + mapId + ".xml"), "<calibration><mapinfo mapid=\"" + mapId + "\" name=\"Wood\"/>"
                + String.format(point, 1, calibrated, "59.01", "17.99", 0, 0, 1) + String.format(point, 2, true, "58.99", "18.03", 400, 400, 2) + "</calibration>");
        Bitmap map = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The solid fill colour that the tests later count to prove the map was drawn.
        map.eraseColor(0xff80c080);
        try (FileOutputStream out = new FileOutputStream(new File(root, "mapids/" + mapId + ".png"))) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click only queues its handlers; idling runs them, so the next dialog or intent
        // exists when the test reads it.
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks and also advances the clock 100 ms, so short delayed posts run as
        // well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Because the type bound is EditCourseActivity, CourseActivity is a subtype of it and both
     * screens open through this helper. The looper is idled after setup so work posted during
     * creation has run.
     */
    private <T extends EditCourseActivity> T open(Class<T> type, String id) {
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra("courseid", id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap render(View view) {
        // Uses the view's current laid-out size, so it must be called after the activity has been
        // set up.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Pixels of the given colour, or (colour 0) of the course's magenta.
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // Magenta here means red and blue above 180 with green below 100; for example
                // 0xffff00ff counts. Colour 0 selects this mode, so the exact value 0 can never be
                // counted.
                boolean magenta = ((p >> 16) & 0xff) > 180 && ((p >> 8) & 0xff) < 100 && (p & 0xff) > 180;
                n += (colour == 0 ? magenta : p == colour) ? 1 : 0;
            }
        }
        return n;
    }

    private static AlertDialog clickMenu(CourseActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Returns the newest alert dialog, which is the one the menu item opened if it opened any.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openShowsCourseOnMapTableAndProfile() throws Exception {
        writeMap("M1", true);
        writeCourse("open0001", "M1", "", THREE);
        CourseActivity activity = open(CourseActivity.class, "open0001");

        Bitmap map = render(activity.mapView);
        // More than 1000 green pixels shows the map image was drawn; more than 50 magenta ones
        // shows the course over it.
        assertTrue(count(map, 0xff80c080) > 1000);
        assertTrue(count(map, 0) > 50);

        activity.findViewById(R.id.course_tab_table).performClick();
        ListView table = (ListView) activity.courseTableList;
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(View.GONE, activity.mapView.getVisibility());
        assertEquals(3, table.getAdapter().getCount());
        // Row 1 is control 31 followed by three spaces and a three- or four-digit metre figure.
        assertTrue(((String) table.getAdapter().getItem(1)).matches("31   \\d{3,4} m"));

        activity.findViewById(R.id.course_tab_profile).performClick();
        assertEquals(View.VISIBLE, activity.heightProfileView.getVisibility());
        assertEquals("Climb: 50 m (100 - 150 m)", ((TextView) activity.heightProfileControlsView).getText().toString());
    }

    @Test
    public void courseWithoutMapIsDrawnOnBlankBackground() throws Exception {
        writeCourse("nomap002", "", "", new double[][]{THREE[0], THREE[1]});
        View blank = open(CourseActivity.class, "nomap002").mapView;
        // The first draw may post work; after the idle, only the second picture is checked for the
        // background and the course.
        render(blank);
        idle();
        Bitmap drawn = render(blank);
        assertTrue(count(drawn, 0xfff0f0f0) > 1000);
        assertTrue(count(drawn, 0) > 50);

        writeCourse("nomap001", "", "", new double[][]{THREE[0]});
        // A course with one control and no map cannot be shown, so the activity closes with a
        // toast.
        assertTrue(open(CourseActivity.class, "nomap001").isFinishing());
        assertEquals(app.getString(R.string.msg_course_no_map_at_least2cp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courseOnItsMapZoomsAndPans() throws Exception {
        writeMap("M2", true);
        writeCourse("edit0001", "M2", "", THREE);
        CourseActivity course = open(CourseActivity.class, "edit0001");
        // The preference is set before menu item 4 is clicked, so the edit screen that opens
        // already sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_zoom_glass", true).commit();
        shadowOf(course).clickMenuItem(4);
        Intent shown = shadowOf(course).getNextStartedActivity();
        assertEquals(EditCourseActivity.class.getName(), shown.getComponent().getClassName());
        EditCourseActivity activity = Robolectric.buildActivity(EditCourseActivity.class, shown).setup().get();
        // The edit screen's only content view is the zoomable map, taken as the first child of the
        // content frame.
        ZoomableImageView view = (ZoomableImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(count(render(view), 0) > 50);

        PointF a = view.toViewPoint(new PointF(100, 100));
        PointF b = view.toViewPoint(new PointF(300, 300));
        // A tap just inside the zoom-in control's corner. Afterwards, the view distance between
        // image points 100 and 300 must be 1.4 times what it was, within 1 pixel.
        touch(view, MotionEvent.ACTION_DOWN, view.zoomInX + 2, view.zoomInY + 2);
        touch(view, MotionEvent.ACTION_UP, view.zoomInX + 2, view.zoomInY + 2);
        PointF a2 = view.toViewPoint(new PointF(100, 100));
        assertEquals(1.4f * (b.x - a.x), view.toViewPoint(new PointF(300, 300)).x - a2.x, 1f);

        // Dragging by (+20, +10) must move a mapped image point by exactly that much in view
        // coordinates.
        touch(view, MotionEvent.ACTION_DOWN, 150, 200);
        touch(view, MotionEvent.ACTION_MOVE, 170, 210);
        touch(view, MotionEvent.ACTION_UP, 170, 210);
        assertEquals(a2.x + 20, view.toViewPoint(new PointF(100, 100)).x, 0.5f);
        assertEquals(a2.y + 10, view.toViewPoint(new PointF(100, 100)).y, 0.5f);

        // A map not yet on the device is fetched; its scale bar then measures the fetched map.
        writeCourse("edit0002", "M9", "", THREE);
        activity = open(EditCourseActivity.class, "edit0002");
        view = (ZoomableImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        render(view);
        Intent download = shadowOf(activity).getNextStartedActivity();
        // The map fetch is started with an intent whose itemtype extra is 4.
        assertEquals(4, download.getIntExtra("itemtype", 0));
        writeMap("M9", true);
        // The map files are written before the result comes back, so the screen's reload finds
        // them.
        shadowOf(activity).receiveResult(download, 219, null);
        render(view);
        ScaleBar bar = ReflectionHelpers.getField(activity, "scaleBar");
        // Both bar ends are mapped back to map coordinates. The ground distance between them must
        // match the bar's stated metres within 1%.
        LatLng left = activity.calibration.toCoord(view.toImagePoint(new PointF(bar.getBarLeft(), bar.getBarY())));
        LatLng right = activity.calibration.toCoord(view.toImagePoint(new PointF(bar.getBarRight(), bar.getBarY())));
        float[] metres = new float[1];
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, metres);
        assertEquals(bar.getScaleMeters(), metres[0], bar.getScaleMeters() / 100f);
    }

    @Test
    public void gatesWithoutAngleKeepTheirMarkOnRedraw() throws Exception {
        writeMap("M10", true);
        // A fourth value makes a gate without an angle: on the first control here, on the second
        // in the next course.
        writeCourse("gate0001", "M10", "", new double[][]{{59.005, 18.0, 100, 1}, THREE[1], THREE[2]});
        writeCourse("gate0002", "M10", "", new double[][]{THREE[0], {59.0, 18.01, 150, 1}, THREE[2]});
        for (String id : new String[]{"gate0001", "gate0002"}) { // a gate start, then a gate after the start
            View view = ((ViewGroup) open(EditCourseActivity.class, id).findViewById(android.R.id.content)).getChildAt(0);
            // Two successive renders must be pixel-identical, so the gate's mark is the same on
            // every redraw.
            assertTrue(id, render(view).sameAs(render(view)));
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void missingCalibrationOrUncalibratedMapCloses() throws Exception {
        // The first calibration point is written with coordset false, which the screen rejects as
        // uncalibrated.
        writeMap("M3", false);
        writeCourse("uncal001", "M3", "", THREE);
        assertTrue(open(EditCourseActivity.class, "uncal001").isFinishing());
        assertEquals(app.getString(R.string.msg_map_not_calib), ShadowToast.getTextOfLatestToast());

        // The map image stays on disk, so only the missing calibration file makes the second open
        // close.
        new File(root, "mapids/M3.xml").delete();
        assertTrue(open(EditCourseActivity.class, "uncal001").isFinishing());
        assertEquals(app.getString(R.string.msg_calib_file_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTextAndQrCodeThroughFileProvider() throws Exception {
        writeMap("M4", true);
        writeCourse("share001", "M4", "", THREE);
        CourseActivity activity = open(CourseActivity.class, "share001");
        clickOk(clickMenu(activity, 2));

        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Course: Forest, Code: share001 ", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is offered as a FileProvider content URI for export/qrcode.png, not as a file
        // path.
        assertEquals("content://se.branefen.gpsorienteringrun.provider/export/qrcode.png", stream.toString());
        Bitmap qr = BitmapFactory.decodeFile(new File(root, "export/qrcode.png").getPath());
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The written PNG is decoded with ZXing to check the QR code really encodes the course
        // link.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("https://share.example/?coursecode=share001", decoded);
    }

    @Test
    public void deleteRemovesCourseEverywhereWhenLoggedIn() throws Exception {
        writeMap("M5", true);
        writeCourse("delete01", "M5", "", THREE);
        SharedFilesStore store = new SharedFilesStore(app);
        // Registers the course as known in the shared-files store, which makes deletion also
        // involve the server.
        store.addFile(8, false, "delete01", "Forest", "");
        store.save(app);
        FirebaseAuth.getInstance().signInAnonymously();
        DatabaseReference record = FirebaseDatabase.getInstance("https://realtime-db.example/").getReference("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("resources/downloaded_courses/delete01");
        // A server record under the signed-in user's downloaded courses; after deletion it must
        // read as null.
        record.setValue("Forest");

        CourseActivity activity = open(CourseActivity.class, "delete01");
        clickOk(clickMenu(activity, 3));

        assertFalse(new File(root, "courses/" + RaceUtils.gpxFileName("Forest", "delete01")).exists());
        assertFalse(new SharedFilesStore(app).isCourseKnown("delete01"));
        // The value starts as a non-null marker, so null afterwards proves the listener ran and
        // saw the record removed.
        Object[] value = {"unread"};
        record.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(value[0]);
        // Result code 219 is set for the caller, and the screen finishes.
        assertEquals(219, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteOfKnownCourseAsksToLogInFirst() throws Exception {
        writeMap("M6", true);
        writeCourse("delete02", "M6", "", THREE);
        SharedFilesStore store = new SharedFilesStore(app);
        store.addFile(8, false, "delete02", "Forest", "");
        store.save(app);
        CourseActivity activity = open(CourseActivity.class, "delete02");
        // The first OK confirms the deletion. Because the course is known and no one is signed in,
        // a second dialog appears, and its OK below starts UserAccountActivity for a result.
        clickOk(clickMenu(activity, 3));

        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(UserAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Nothing is deleted and the screen stays open while the user logs in.
        assertTrue(new File(root, "courses/" + RaceUtils.gpxFileName("Forest", "delete02")).exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteOfLocalCourseNeedsNoServer() throws Exception {
        writeMap("M11", true);
        writeCourse("delete03", "M11", "", THREE);
        CourseActivity activity = open(CourseActivity.class, "delete03");
        // The maintenance flag is static, so it is cleared in finally. The course was never
        // registered in the store, so deletion must not need the server even when it is down.
        NetworkUtils.setMaintenance(true);
        try {
            clickOk(clickMenu(activity, 3));
        } finally {
            NetworkUtils.setMaintenance(false);
        }
        assertFalse(new File(root, "courses/" + RaceUtils.gpxFileName("Forest", "delete03")).exists());
        assertEquals(219, shadowOf(activity).getResultCode());
    }

    @Test
    public void startRunsTheRaceWhenOpenAndPermitted() throws Exception {
        writeMap("M7", true);
        writeCourse("start001", "M7", "", THREE);
        // Granting both location permissions up front lets Start go straight to RaceActivity
        // without a rationale dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        CourseActivity activity = open(CourseActivity.class, "start001");
        activity.findViewById(R.id.course_start).performClick();
        Intent race = shadowOf(activity).getNextStartedActivity();
        assertEquals(RaceActivity.class.getName(), race.getComponent().getClassName());
        assertEquals("start001", race.getStringExtra("courseid"));
    }

    @Test
    public void courseStatusRulesRefuseOrInform() throws Exception {
        writeMap("M8", true);
        long now = System.currentTimeMillis();
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm:ss");
        String open = hours.format(new Date(now + 2 * 3600000L));
        String close = hours.format(new Date(now + 3 * 3600000L));
        // Each pair is the metadata written into the course and the toast Start must show. The
        // cases are: one control only; a start opening in a day; a start closed a day ago; and a
        // daily window two to three hours from now, so the current time falls outside it.
        String[][] cases = {
                {"", app.getString(R.string.run_course_requires_2cp)},
                {"<start_opens>" + RaceUtils.formatIsoUtc(new Date(now + 86400000L)) + "</start_opens>",
                        app.getString(R.string.start_open) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((now / 1000 + 86400) * 1000))},
                {"<start_closes>" + RaceUtils.formatIsoUtc(new Date(now - 86400000L)) + "</start_closes>", app.getString(R.string.course_closed)},
                {"<daily_open>" + open + "</daily_open><daily_close>" + close + "</daily_close>",
                        app.getString(R.string.opening_hours) + ": " + open + " - " + close}};
        for (int i = 0; i < cases.length; i++) {
            writeCourse("status0" + i, "M8", cases[i][0], i == 0 ? new double[][]{THREE[0]} : THREE);
            CourseActivity activity = open(CourseActivity.class, "status0" + i);
            activity.findViewById(R.id.course_start).performClick();
            assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
            // In every case Start only shows a toast and starts no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void permissionsAreAskedForPerAndroidVersion() throws Exception {
        writeMap("M9", true);
        writeCourse("perm0001", "M9", "", THREE);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is patched through reflection. At 28 only fine location is requested; at 29
            // fine and background location are requested together. The original value is restored
            // in finally.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertRequested(open(CourseActivity.class, "perm0001"), fine);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            assertRequested(open(CourseActivity.class, "perm0001"), fine, background);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        CourseActivity activity = open(CourseActivity.class, "perm0001");
        // At the runner's own SDK level only fine location is asked first; background location
        // follows separately once fine is granted.
        assertRequested(activity, fine);
        // Denial is reported with result -1. After the next dialog's OK, the newest dialog carries
        // the location-permission message.
        activity.onRequestPermissionsResult(1, new String[]{fine}, new int[]{-1});
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.course_location_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(app).grantPermissions(fine);
        // Granting fine location with result 0 leads, after OK, to a request for background
        // location alone.
        activity.onRequestPermissionsResult(1, new String[]{fine}, new int[]{0});
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(background, String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(background);
        // Once background location is granted too, the race screen is started.
        activity.onRequestPermissionsResult(1, new String[]{background}, new int[]{0});
        assertEquals(RaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Start pressed without permissions: the rationale dialog's OK asks for exactly these (request 1).
    private static void assertRequested(CourseActivity activity, String... permissions) {
        activity.findViewById(R.id.course_start).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(String.join(",", permissions), String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
