/*
 * Robolectric tests of the race screen and race service working together. Each test writes a
 * course, opens RaceActivity or starts RaceService through RaceTestBase and feeds fixes with at().
 * It then checks screen texts, dialogs, stored files and database entries. The tests cover
 * finishing and result writing, manual and gesture punches, the compass, the map panel and its
 * drawing, pause and resume, abort, support settings, live tracking and GPS loss. Native graphics
 * mode makes map drawing produce real pixels for the pixel check.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest extends RaceTestBase {

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void runAndFinishWritesResult() throws Exception {
        writeCourse("runfin01", 0, "", "StartPoint", "Control", "Control", "FinishPoint");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Runner").commit();
        RaceActivity activity = open("runfin01").get();
        at(0, 0); // starts the service
        at(0, 0); // punches the start
        assertEquals(app.getString(R.string.nextCheckpointText) + ": 1(31)", text(activity, R.id.nextCheckpointNumber));
        // Fixes at control 1, control 2 and the finish at 3 end the race.
        for (int i = 1; i <= 3; i++)
            at(i, 0);
        assertEquals(154, shadowOf(race()).getLastForegroundNotificationId());
        assertTrue(shadowOf(race()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // The RACE_OK broadcast names the result file. The file must exist, start with the course
        // name and appear in resultcache.xml, and the ongoing race folder must be empty.
        Intent ok = shadowOf(app).getBroadcastIntents().stream().filter(i -> "RACE_OK".equals(i.getStringExtra("event"))).findFirst().get();
        String file = ok.getStringExtra("resultfile");
        assertTrue(file, dir("result/" + file).exists() && file.startsWith("Course runfin01 "));
        assertEquals(0, dir("ongoing_races/runfin01").list().length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(dir("result/resultcache.xml").toPath())).contains(file));
        // Opening the result table for the new file must show no dialog.
        Robolectric.buildActivity(ResultTableActivity.class, new Intent().putExtra("resultfile", file).putExtra("courseid", "runfin01")).setup();
        assertNull(dialog());
    }

    @Test
    public void manualPunchAndFinishAskOrRefuse() throws Exception {
        writeCourse("manual01", 0, "", "StartPoint", "Control", "FinishPoint");
        RaceActivity activity = open("manual01").get();
        at(0, 0);
        at(0, 0);
        at(0.5, 0); // far from control 1
        View punch = activity.findViewById(R.id.nextCheckpointNumberSmall);
        assertEquals(View.VISIBLE, punch.getVisibility());
        // A punch far from the control warns of disqualification; choosing button 1 punches
        // control 1 anyway, so control 2 is next.
        punch.performClick();
        assertEquals(app.getString(R.string.punch_anyway_disqualify), shadowOf(dialog()).getMessage().toString());
        click(dialog(), 1);
        assertEquals("2", race().getNextControl().name);
        at(1, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finishSmall).getVisibility());
        // A manual finish from this position is refused with a toast.
        activity.findViewById(R.id.finishSmall).performClick();
        assertEquals(app.getString(R.string.manual_punch_finish_not_allowed), ShadowToast.getTextOfLatestToast());
        at(2, -40); // within 50 m, outside the punch distance
        // Near enough, the same tap finishes the race and writes one result file.
        activity.findViewById(R.id.finishSmall).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, dir("result").list((d, n) -> n.startsWith("Course manual01")).length);
    }

    @Test
    public void gesturePunchNearControl() throws Exception {
        writeCourse("gestur01", 0, "", "StartPoint", "Control", "FinishPoint");
        RaceService service = startService("gestur01");
        at(0, 0);
        // Near control 1, yet this fix does not punch it, so only the gesture below can.
        at(1, -30);
        assertEquals("1", service.getNextControl().name);
        // Five shakes alternate between the x and y axes at 9 m/s², each sent twice with
        // timestamps 0.4 s apart: ten events over 4 s.
        float[][] moves = {{9, 0, 0}, {0, 9, 0}, {9, 0, 0}, {0, 9, 0}, {9, 0, 0}};
        long t = 0;
        for (float[] m : moves)
            for (int k = 0; k < 2; k++)
                service.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(
                        org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
                        .setTimestamp(t += 400000000L).setValues(m).build());
        assertEquals("2", service.getNextControl().name);
    }

    private SensorEvent sensorEvent(int type, float... values) {
        // Builds a sensor event of the given type with no timestamp set.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    @Test
    public void compassFollowsEachAccelerometerReading() {
        OrientationSensor compass = new OrientationSensor();
        compass.updateOrientation(sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f)); // flat
        for (int i = 0; i < 1000; i++) { // facing east with the top raised 45 degrees
            // The vector 0, 6.94, 6.94 has magnitude 9.81 split evenly between y and z, a 45
            // degree tilt.
            compass.updateOrientation(sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 6.94f, 6.94f));
            compass.updateOrientation(sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, -20, -28.28f, -28.28f));
        }
        // The heading must be 90 degrees within 1.
        assertEquals(90, compass.getHeading(), 1);
    }

    @Test
    public void screenResumesBeforeServiceHasNextControl() throws Exception {
        writeCourse("resume01", 0, "", "StartPoint", "Control", "FinishPoint");
        ActivityController<RaceActivity> screen = open("resume01");
        service = Robolectric.buildService(RaceService.class, new Intent(app, RaceService.class).putExtra("courseid", "resume01")).create();
        screen.pause().resume(); // the service is created but its start command has not run yet
        // Once the command runs, the screen shows the start as the next control.
        service.startCommand(0, 1);
        assertEquals(app.getString(R.string.nextCheckpointText) + ": " + app.getString(R.string.start),
                text(screen.get(), R.id.nextCheckpointNumber));
    }

    @Test
    public void mapPanelButtonsAndDrawing() throws Exception {
        writeCourse("mapped01", 2, "<hide_until_start_opens>true</hide_until_start_opens><allowshowposition>true</allowshowposition>",
                "StartPoint", "Control:10", "Control:20", "FinishPoint");
        // A blank 400 x 800 image saved as the course map.
        Bitmap map = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        dir("mapids").mkdirs();
        try (FileOutputStream out = new FileOutputStream(dir("mapids/mapped01.png"))) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String p = "<coordset>true</coordset><lat>%s</lat><lon>%s</lon><mapset>true</mapset><mapx>%s</mapx><mapy>%s</mapy>";
        // Calibration ties pixel (0, 0) to LAT + 0.007, LON - 0.003 and pixel (400, 800) to LAT -
        // 0.001, LON + 0.003, so the map spans 0.008 degrees of latitude by 0.006 of longitude.
        write("mapids/mapped01.xml", "<calibration><calibrationpoint1>" + String.format(p, LAT + 0.007, LON - 0.003, 0, 0)
                + "</calibrationpoint1><calibrationpoint2>" + String.format(p, LAT - 0.001, LON + 0.003, 400, 800) + "</calibrationpoint2></calibration>");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_zoom_glass", true).commit();
        RaceActivity activity = open("mapped01").get();
        ListView list = activity.findViewById(R.id.performracelist);
        // The map panel starts hidden. show_map reveals it with the selector, which then swaps
        // between the map and the control list.
        assertEquals(View.GONE, activity.mapView.getVisibility());
        activity.findViewById(R.id.show_map).performClick();
        assertEquals(View.VISIBLE, activity.mapView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectbuttons).getVisibility());
        activity.findViewById(R.id.select_checkpoints).performClick();
        assertEquals(View.GONE, activity.mapView.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        activity.findViewById(R.id.select_map).performClick();
        assertEquals(View.VISIBLE, activity.mapView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        at(0, 0);
        at(0, 0);
        assertEquals(3, list.getAdapter().getCount()); // header and the two controls left
        // Item 2 is control 2 with value 20.
        assertEquals("20", ((Map<?, ?>) list.getAdapter().getItem(2)).get("value"));
        shadowOf(activity).clickMenuItem(2); // support: show own position
        // The support choices are stored before the result comes back, as the support screen would
        // save them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ol_support_active", true)
                .putBoolean("ol_support_show_pos", true).commit();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        at(0.5, 0);
        ZoomableImageView view = activity.mapView;
        // Measure and layout at 480 x 800 give the view a size to draw into.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The own position for at(0.5, 0), converted to map and then to view coordinates.
        android.graphics.PointF me = view.toViewPoint(activity.mapTransform.toMap(LAT + STEP / 2, LON));
        assertEquals(0xFF0000FF, screen.getPixel((int) me.x, (int) me.y)); // the position arrow
        float scale = view.getMinScale();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.zoomInX + 2, view.zoomInY + 2, 0));
        assertTrue(view.getMinScale() > scale);
    }

    @Test
    public void pauseKeepsRaceAndResumeContinues() throws Exception {
        writeCourse("pause001", 0, "<allow_pause>true</allow_pause>", "StartPoint", "Control", "Control", "FinishPoint");
        RaceActivity activity = open("pause001").get();
        at(0, 0);
        at(0, 0);
        // Control 1 is punched, then the runner stops midway to control 2.
        at(1, 0);
        at(1.5, 0);
        // Menu item 5 asks to pause; button 1 confirms, closes the screen and leaves one file in
        // the ongoing race folder.
        shadowOf(activity).clickMenuItem(5);
        click(dialog(), 1);
        assertTrue(activity.isFinishing());
        assertEquals(1, dir("ongoing_races/pause001").list().length);
        // Destroying the service means reopening must restore the race from that file.
        service.destroy();

        activity = open("pause001").get();
        // The first fix after reopening sends the runner to the pause point, a ResumePoint; a
        // second fix there resumes the race with control 2 next.
        at(1.5, 0);
        assertEquals("ResumePoint", race().getNextControl().code);
        assertEquals(app.getString(R.string.go_to_pause_point), text(activity, R.id.nextCheckpointNumber));
        at(1.5, 0);
        assertEquals("2", race().getNextControl().name);
        service.startCommand(0, 2); // Start again on the course screen leaves the running race alone
        assertEquals("2", race().getNextControl().name);
        // reopening the screen without a course shows the race that runs
        RaceActivity again = open(null).get();
        assertEquals(app.getString(R.string.nextCheckpointText) + ": 2(32)", text(again, R.id.nextCheckpointNumber));
    }

    @Test
    public void abortAsksToSaveOrDiscard() throws Exception {
        writeCourse("abort001", 0, "", "StartPoint", "Control", "FinishPoint");
        // save runs 1 then 0: the first pass aborts from menu item 1 and saves, the second uses Up
        // and discards. The result count stays 1 in the second pass, so discarding writes no file;
        // both passes empty the ongoing race folder.
        for (int save = 1; save >= 0; save--) {
            RaceActivity activity = open("abort001").get();
            at(0, 0);
            at(0, 0);
            shadowOf(activity).clickMenuItem(save == 1 ? 1 : android.R.id.home); // Abort, then Up as Back
            assertEquals(app.getString(R.string.msg_doublecheck_cancel_race), shadowOf(dialog()).getTitle().toString());
            click(dialog(), 1);
            assertEquals(app.getString(R.string.msg_save_result), shadowOf(dialog()).getTitle().toString());
            click(dialog(), save);
            assertTrue(activity.isFinishing());
            assertEquals(1, dir("result").list((d, n) -> n.startsWith("Course abort001")).length);
            assertEquals(0, dir("ongoing_races/abort001").list().length);
            // Destroyed so the next pass starts a new service.
            service.destroy();
        }
    }

    @Test
    public void supportSettingsTakeEffect() throws Exception {
        writeCourse("suppor01", 0, "<allowshowposition>true</allowshowposition>", "StartPoint", "Control", "FinishPoint");
        RaceActivity activity = open("suppor01").get();
        at(0, 0);
        at(0, 0);
        shadowOf(activity).clickMenuItem(2);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The support screen gets race type 0 for this standard course.
        assertEquals(0, intent.getIntExtra("race_type", -1));
        RaceSupportSettingsActivity settings = Robolectric.buildActivity(RaceSupportSettingsActivity.class, intent).setup().get();
        CheckBox active = settings.findViewById(R.id.support_activated);
        // The distance option stays hidden until support is activated.
        assertEquals(View.GONE, settings.findViewById(R.id.support_show_dist).getVisibility());
        active.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.support_show_dist).getVisibility());
        ((CheckBox) settings.findViewById(R.id.support_show_dist)).setChecked(true);
        settings.findViewById(R.id.support_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Passing the result back makes the race screen read the saved choices.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        at(0.5, 0);
        at(0.5, 0); // the screen hears each fix before the service does
        // Half a leg from control 1, the distance shown is 110 m due north.
        assertEquals("110 m  " + app.getString(R.string.dir_n) + " (0\u00b0)", text(activity, R.id.cp_distance));
        at(1, -34);
        at(1, -34);
        // At at(1, -34) the text shows 30 m.
        assertEquals("30 m  " + app.getString(R.string.dir_n) + " (0\u00b0)", text(activity, R.id.cp_distance));

        shadowOf(activity).clickMenuItem(4);
        Intent settingsAtRace = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsAtRaceActivity.class.getName(), settingsAtRace.getComponent().getClassName());
        // The keep-display setting is turned off; the screen rereads it even on a cancelled
        // result, clearing the asserted window flag bit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keep_display_on", false).commit();
        shadowOf(activity).receiveResult(settingsAtRace, Activity.RESULT_CANCELED, null);
        assertEquals(0, activity.getWindow().getAttributes().flags & 128);

        // Stopping the race writes a result file that records used_support.
        race().stopRace(true);
        String result = dir("result").list((d, n) -> n.startsWith("Course suppor01"))[0];
        assertTrue(new String(java.nio.file.Files.readAllBytes(dir("result/" + result).toPath())).contains("used_support"));
    }

    @Test
    public void supportRefusedWhereCourseForbids() throws Exception {
        writeCourse("nosupp01", 0, "", "StartPoint", "Control", "FinishPoint");
        RaceActivity activity = open("nosupp01").get();
        // Without allowshowposition the support menu shows a not-allowed message and starts no
        // activity.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(app.getString(R.string.ol_support_not_allowed), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Object database(String path) {
        // Reads a value once: the listener fills the one-slot array, idling delivers the data,
        // then the listener is removed. Null is returned when the path holds nothing.
        Object[] value = new Object[1];
        ValueEventListener l = new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        };
        FirebaseDatabase.getInstance("https://race-tracking.example/").getReference(path).addValueEventListener(l);
        idle();
        FirebaseDatabase.getInstance("https://race-tracking.example/").getReference(path).removeEventListener(l);
        return value[0];
    }

    @Test
    public void liveTrackingWritesAndRemovesRunner() throws Exception {
        writeCourse("livetr01", 0, "<allow_livetracking>true</allow_livetracking>", "StartPoint", "Control", "FinishPoint");
        // With live_track_as_default set, opening the race asks for consent; button 1 accepts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("live_track_as_default", true)
                .putString("username", "Runner L").commit();
        RaceActivity activity = open("livetr01").get();
        assertEquals(app.getString(R.string.live_tracking_consent), shadowOf(dialog()).getMessage().toString());
        click(dialog(), 1);
        at(0, 0);
        at(0, 0);
        at(0.5, 0);
        // runners maps each runner key to the user name; the runner's own node holds its position
        // and events.
        Map<?, ?> runners = (Map<?, ?>) database("live_tracking/livetr01/runners");
        String runner = (String) runners.keySet().iterator().next();
        assertEquals("Runner L", runners.get(runner));
        assertTrue(((Map<?, ?>) database("live_tracking/livetr01/" + runner)).containsKey("position"));
        assertTrue(((Map<?, ?>) database("live_tracking/livetr01/" + runner + "/events")).size() >= 1);
        // Stopping live tracking removes the runner entry and its position.
        new LiveTrackingStopListener(activity).onClick(null, 0);
        assertNull(database("live_tracking/livetr01/runners"));
        assertNull(database("live_tracking/livetr01/" + runner + "/position"));
    }

    @Test
    public void gpsOffLeadsToLocationSettings() throws Exception {
        writeCourse("gpsoff01", 0, "", "StartPoint", "Control", "FinishPoint");
        RaceActivity activity = open("gpsoff01").get();
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Turning GPS off updates the status text and shows a dialog; its button 1 opens location
        // settings without closing the race screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(app.getString(R.string.GPSoff), text(activity, R.id.gpsStatus));
        assertEquals(app.getString(R.string.msg_enable_gps_must), shadowOf(dialog()).getMessage().toString());
        click(dialog(), 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        // Turning GPS on and then off again must show the dialog once more.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTrue(dialog().isShowing()); // asked again each time GPS goes off
    }
}
