/*
 * Gives the race tests a shared Robolectric fixture. It grants fine location before each test and
 * writes course GPX files under the app's gpsorienteering folder. It can open the race screen or
 * start RaceService with a course id, and it feeds simulated GPS fixes through the shadow
 * LocationManager. Each fix moves the shared clock on by 10 s and runs the main looper, so
 * listeners and any service the screen asked for are handled before the test checks state. After
 * each test, a live RaceService instance has its onDestroy called directly.
 */
package se.branefen.gpsorienteringrun;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up of the race tests: courses on disk, the race screen, the service and GPS fixes. */
abstract class RaceTestBase {
    static final double LAT = 59.3, LON = 18.0, STEP = 0.002; // STEP is about 222 m of latitude

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the last service this base built, either through startService or when at
     * starts the service the race screen asked for.
     */
    ServiceController<RaceService> service;
    /**
     * Time in milliseconds of the last fix; at adds 10000 before each fix, so fix times always
     * increase.
     */
    long clock = 1700000000000L;

    @Before
    public void grantLocation() {
        // Granted before every test, so code that checks the fine location permission finds it
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopService() {
        // Tests that never start a service leave getInstance null, and this check skips the call.
        if (RaceService.getInstance() != null)
            RaceService.getInstance().onDestroy();
    }

    File dir(String path) {
        // For example, dir("courses/a.gpx") is <filesDir>/gpsorienteering/courses/a.gpx.
        return new File(app.getFilesDir(), "gpsorienteering/" + path);
    }

    // courses/<name>(<id>).gpx as Course.load reads it; point i is "type[:value]" at LAT + i * STEP.
    void writeCourse(String id, int type, String extra, String... points) throws Exception {
        // The id fills the map name, mapid, courseid and route name. extra goes in raw after
        // racetype, so a caller can add more race settings inside the metadata extensions.
        StringBuilder b = new StringBuilder("<gpx><metadata><extensions><map>Map " + id + "</map><mapid>" + id + "</mapid><courseid>"
                + id + "</courseid><racetype>" + type + "</racetype>" + extra + "</extensions></metadata><rte><name>Course " + id + "</name>");
        for (int i = 0; i < points.length; i++) {
            // "2:15" gives type 2 and value 15. A bare "2" gets value "0" below.
            String[] p = points[i].split(":");
            // Points run due north at one longitude, for example i = 3 lies at 59.306. Control
            // codes start at 30, so point 3 gets 34.
            b.append("<rtept lat=\"").append(LAT + i * STEP).append("\" lon=\"").append(LON).append("\"><name>").append(i)
                    .append("</name><type>").append(p[0]).append("</type><extensions><controlcode>").append(30 + i)
                    .append("</controlcode><value>").append(p.length > 1 ? p[1] : "0").append("</value></extensions></rtept>");
        }
        // Id "7" gives courses/Course 7(7).gpx.
        write("courses/Course " + id + "(" + id + ").gpx", b.append("</rte></gpx>").toString());
    }

    void write(String path, String text) throws Exception {
        // Creates the folders on the first write; FileWriter cannot create a file whose parent
        // folder is missing.
        dir(path).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(dir(path))) {
            w.write(text);
        }
    }

    ActivityController<RaceActivity> open(String courseId) {
        Intent intent = new Intent(app, RaceActivity.class);
        if (courseId != null)
            intent.putExtra("courseid", courseId);
        // setup drives the activity through create, start, resume and visible, so its views exist
        // when the test reads them.
        return Robolectric.buildActivity(RaceActivity.class, intent).setup();
    }

    RaceService startService(String courseId) {
        // Starts the service with start id 1, so onStartCommand receives the courseid extra.
        service = Robolectric.buildService(RaceService.class, new Intent(app, RaceService.class).putExtra("courseid", courseId))
                .create().startCommand(0, 1);
        return service.get();
    }

    // A GPS fix 10 s after the last one, at point i plus metres north. A service the race
    // screen asks for is started as the system would start it.
    void at(double i, double metres) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // 111200 m per degree turns metres into latitude. For example, i = 1 with 50 m gives 59.3
        // + 0.002 + 0.00045 = 59.30245.
        l.setLatitude(LAT + i * STEP + metres / 111200.0);
        l.setLongitude(LON);
        l.setAccuracy(5);
        // The clock advances before the fix is stamped, so the first fix lies 10 s after the
        // starting clock.
        l.setTime(clock += 10000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Delivers the fix to location listeners, which may ask for the service to start.
        idle();
        // Reading the started intent also consumes it. A service is only built if none is running,
        // so a repeated start request never creates a second instance.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && RaceService.getInstance() == null)
            service = Robolectric.buildService(RaceService.class, started).create().startCommand(0, 1);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    RaceService race() {
        return RaceService.getInstance();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int button) {
        // 1 clicks the positive button; any other value clicks the negative one.
        dialog.getButton(button == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
