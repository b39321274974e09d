package se.branefen.gpsorienteringrun;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

// The course screen: the course on its map (drawn by EditCourseActivity), the control table and the
// height profile, with start, results, share and delete.
public class CourseActivity extends EditCourseActivity {

    String extraInfo = "";
    boolean qrEnabled = true;
    int viewMode = 1;
    View mapView, mapControlsView, heightProfileView, heightProfileControlsView, courseTableList;
    boolean showDistances = true;
    String startInfo = "";
    DialogInterface.OnClickListener loginListener = new CourseUserAccountListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the course and puts the map view with the course drawn on it in the content.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        View drawnMap = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) drawnMap.getParent()).removeView(drawnMap);
        setContentView(R.layout.course);
        mapView = findViewById(R.id.course_map);
        ((ViewGroup) mapView).addView(drawnMap);
        mapControlsView = findViewById(R.id.course_map_controls);
        heightProfileView = findViewById(R.id.course_profile);
        heightProfileControlsView = findViewById(R.id.course_profile_controls);
        courseTableList = findViewById(R.id.course_table);

        findViewById(R.id.course_tab_map).setOnClickListener(new CourseMapTabListener(this));
        findViewById(R.id.course_tab_table).setOnClickListener(new CourseTableTabListener(this));
        findViewById(R.id.course_tab_profile).setOnClickListener(new CourseProfileTabListener(this));
        findViewById(R.id.course_start).setOnClickListener(new CourseStartClickListener(this));
        findViewById(R.id.course_results).setOnClickListener(new CourseResultsClickListener(this));

        ((TextView) mapControlsView).setText(course.getMap().equals("") ? getString(R.string.no_map) : getString(R.string.map) + ": " + course.getMap());
        showCourseInfo();
        showHeightProfile();
    }

    // The info line and the control table: name, leg distance (when shown) and value of each control.
    private void showCourseInfo() {
        extraInfo = startInfo;
        ((TextView) findViewById(R.id.course_info)).setText(course.getLength() + " m, " + course.getWaypointCount() + " " + getString(R.string.control_points) + startInfo);
        Vector<String> rows = new Vector<String>();
        ControlPoint previous = null;
        for (ControlPoint cp : (Vector<ControlPoint>) course.getWaypoints()) {
            String row = cp.name + (cp.description.equals("") ? "" : "-" + cp.description);
            if (showDistances && previous != null) {
                float[] distance = new float[1];
                Location.distanceBetween(previous.latitude, previous.longitude, cp.latitude, cp.longitude, distance);
                row = row + "   " + (int) distance[0] + " m";
            }
            if (course.getRaceType() == 2) {
                row = row + "   " + cp.number + "p";
            }
            rows.add(row);
            previous = cp;
        }
        ((ListView) courseTableList).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    // The elevations of the course profile, or else of the controls, as a line; the climb below it.
    private void showHeightProfile() {
        if (!course.hasElevation()) {
            ((TextView) heightProfileControlsView).setText(R.string.course_no_elevation);
            return;
        }
        int[] profile = course.getElevationProfile();
        Vector<ControlPoint> points = course.getWaypoints();
        int count = profile != null ? profile.length : points.size();
        int min = course.getMinElevation();
        float range = Math.max(1, course.getMaxElevation() - min);
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        Paint paint = new Paint();
        paint.setColor(0xff0000c0);
        paint.setStrokeWidth(4);
        Canvas canvas = new Canvas(bitmap);
        float previousY = 0;
        for (int i = 0; i < count; i++) {
            float y = 290 - 280 * ((profile != null ? profile[i] : points.elementAt(i).score) - min) / range;
            if (i > 0) {
                canvas.drawLine(600f * (i - 1) / (count - 1), previousY, 600f * i / (count - 1), y, paint);
            }
            previousY = y;
        }
        ((ImageView) heightProfileView).setImageBitmap(bitmap);
        ((TextView) heightProfileControlsView).setText(getString(R.string.course_climb) + ": " + course.getTotalClimb() + " m (" + min + " - " + course.getMaxElevation() + " m)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.course_options);
        menu.add(0, 2, 0, R.string.share_course_code);
        menu.add(0, 3, 0, R.string.delete);
        menu.add(0, 4, 0, R.string.show_map);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.course_options)
                        .setMultiChoiceItems(new String[]{getString(R.string.course_show_distances), getString(R.string.course_show_start_position)},
                                new boolean[]{showDistances, !startInfo.equals("")}, new CourseOptionsChoiceListener(this))
                        .setPositiveButton(R.string.ok, (dialog, which) -> showCourseInfo())
                        .show();
                return true;
            case 2:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.share_course_code) + " " + course.getCourseId())
                        .setMultiChoiceItems(new String[]{getString(R.string.course_qr_code)}, new boolean[]{qrEnabled},
                                (dialog, which, isChecked) -> qrEnabled = isChecked)
                        .setPositiveButton(R.string.share_course_code, new CourseShareListener(this))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            case 3:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.course_delete_confirm)
                        .setPositiveButton(R.string.delete, new CourseDeleteListener(this))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            case 4:
                startActivity(new Intent(this, EditCourseActivity.class).putExtra("courseid", courseId));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Asks for the location permissions the race needs (request 1), then starts the race.
    void startRaceIfPermitted() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean background = Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fine && background) {
            startActivity(new Intent(this, RaceActivity.class).putExtra("courseid", courseId));
            return;
        }
        DialogInterface.OnClickListener request;
        if (Build.VERSION.SDK_INT < 29 || (Build.VERSION.SDK_INT > 29 && !fine)) {
            request = new LocationPermissionListener(this);
        } else if (Build.VERSION.SDK_INT == 29) {
            request = new BackgroundLocationPermissionListener(this);
        } else {
            request = new CourseActivityPermissionListener(this);
        }
        new AlertDialog.Builder(this)
                .setMessage(fine ? R.string.course_background_location_permission : R.string.course_location_permission)
                .setPositiveButton(R.string.ok, request)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.course_location_denied)
                        .setPositiveButton(R.string.course_retry, new CourseActivityRetryListener(this))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
        }
        startRaceIfPermitted();
    }

    // Writes the bitmap as a PNG in files/gpsorienteering/export (emptied at every start).
    static File saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), "gpsorienteering/export/qrcode.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
