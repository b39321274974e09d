/*
 * Draws a recorded race as a graph against elapsed time, showing cumulative distance, altitude, a
 * rolling speed and a per-leg average speed, on a ZoomableImageView that this activity creates and
 * passes itself to. On the first call to draw() the result file is loaded, its track points are
 * reduced to about one ProfileSegment per pixel column, altitudes are pinned to the controls'
 * reference values when any exist, and the axis tops are rounded. Later draws only repaint from
 * those stored fields. onCreate reads the file name, total time and four visibility flags, and the
 * options menu flips the flags, saves them and invalidates the view.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps both the computed profile and the display flags; every draw after the first depends on the
 * fields filled during the first.
 */
public class ResultProfileActivity extends AppCompatActivity implements MapOverlay {

    private String resultFile;
    /**
     * Holds the race's ControlPoint objects in course order, not raw track points; index k is the
     * control that ends leg k.
     */
    private Vector trackPoints = new Vector();
    /**
     * ProfileSegment entries in time order, built once; each records its leg number, which marks
     * leg boundaries when drawing.
     */
    private Vector profileSegments = new Vector();
    /**
     * Only mode 0 lets a non-empty indexText be parsed into indexes.
     */
    private int mode = 0;
    /**
     * Comma-separated integers, one altitude for each metersPerStep of course distance.
     */
    private String indexText = "";
    private int[] indexes = null;
    private float metersPerStep = 0;
    private boolean hasIndexes = false;
    private ZoomableImageView profileView = null;
    /**
     * Comes from the intent and is divided by the view width to get the time one pixel column
     * covers.
     */
    private long totalTime = 0;
    private float secondsPerPixel = 1;
    private double totalDistance = 0;
    /**
     * Start values that any real altitude replaces; both are reset before the control correction
     * and finally rounded to grid multiples.
     */
    private double minAltitude = 10000;
    private double maxAltitude = -100;
    private int gridStep = 10;
    private double maxSpeed = 0;
    /**
     * Guards the one-time load, so later redraws only repaint from the stored segments.
     */
    private boolean firstDraw = true;
    private boolean showAltitude = true;
    private boolean showDistance = true;
    private boolean showSpeed = true;
    private boolean showAverageSpeed = true;

    /**
     * Called for each repaint; the first call also builds every series, and a failure there
     * finishes the activity instead of drawing.
     */
    @Override
    public void draw(Canvas canvas) {
        int textSize = 26;
        int textY = 30;
        textSize = profileView.getSampleSize(textSize);
        textY = profileView.getSampleSize(textY);
        int width = profileView.getWidth();
        int height = profileView.getHeight();
        // The bottom textY pixels are kept for leg numbers, so height here is the plot area above
        // that strip.
        height -= textY;
        double acc = 0;
        if (firstDraw) {
            firstDraw = false;
            // totalTime / width is integer division before the float assignment, e.g. 125000 /
            // 1000 gives 125 and 999 / 1000 gives 0.
            secondsPerPixel = totalTime/width;
            // The white image covers the plot plus the label strip.
            Bitmap bitmap = Bitmap.createBitmap(width, height + textY, Bitmap.Config.RGB_565);
            bitmap.eraseColor(0xffffffff);
            profileView.setImageBitmap(bitmap);
            boolean ok = true;
            try {
                RaceResult result = new RaceResult();
                result.loadResult(this, resultFile);
                // Time up to which the current pixel column reaches; a segment is emitted only
                // when a point passes it.
                double timeAcc = secondsPerPixel;
                Vector controls = result.getControls();
                double distanceOld = 0, distanceLast = 0, distanceNew, timeOld = 0, timeLast = 0, timeNew,
                        segmentSpeed, altitude = 0, lastLat = 0, lastLon = 0;
                long time, lastTime = 0, startTime = 0, pauseTimeAcc = 0;
                ControlPoint cp0, cp;
                boolean isPause = false;
                TrackPoint trackPoint;
                int altCount = 0;
                double altAccumulate = 0;
                // Leg i runs from control i-1 to control i; its points come from the legs stored
                // on control i-1, and each segment records i as its leg.
                for (int i = 1; i < controls.size(); i++) {
                    cp0 = (ControlPoint)controls.elementAt(i - 1);
                    cp = (ControlPoint)controls.elementAt(i);
                    for (Iterator c = result.getControl(i - 1).getLegs().iterator(); c.hasNext(); ) {
                        ItemCollection col = (ItemCollection) c.next();
                        for (Iterator j = col.items.iterator(); j.hasNext(); ) {
                            trackPoint = (TrackPoint)j.next();
                            // Zero elevation counts as no reading and stays out of the average.
                            if (trackPoint.elevation != 0) {
                                altAccumulate += trackPoint.elevation;
                                altCount++;
                            }
                            // A startTime of zero marks the very first point, handled by the else
                            // branch.
                            if (startTime != 0) {
                                float[] dist = new float[2];
                                Location.distanceBetween(lastLat, lastLon, trackPoint.latitude, trackPoint.longitude, dist);
                                // After a pause the first step's distance still enters the speed
                                // window but not the total.
                                if (!isPause) totalDistance += dist[0];
                                distanceNew = dist[0];
                                timeNew = trackPoint.time - lastTime;
                                // A previous latitude of 0 counts as no fix: the step adds 0 m
                                // over 3000 time units, so it adds no distance to the window.
                                if (lastLat == 0) {
                                    distanceNew = 0;
                                    timeNew = 3000;
                                }

                                // Speed in km/h over the last three steps
                                segmentSpeed = (distanceOld + distanceLast + distanceNew) * 3600 / (timeOld + timeLast + timeNew);
                                // Example for the line above: steps of 10, 12 and 8 m over 3000
                                // each give 30 * 3600 / 9000 = 12. The gap across a pause is added
                                // to pauseTimeAcc so elapsed time leaves it out.
                                if (isPause) {
                                    isPause = false;
                                    pauseTimeAcc += trackPoint.time - lastTime;
                                }

                                time = trackPoint.time - startTime - pauseTimeAcc;

                                // The loop moves timeAcc past time in whole column steps, giving
                                // at most one segment per column. Example: secondsPerPixel 100,
                                // timeAcc 300, time 520 moves timeAcc to 600, and later points up
                                // to 600 add no segment.
                                if (time > timeAcc) {
                                    while (timeAcc < time) timeAcc += secondsPerPixel;

                                    // A segment whose points have no altitude reading keeps the
                                    // previous altitude.
                                    if (altCount > 0) altitude = altAccumulate / altCount;
                                    minAltitude = Math.min(minAltitude, altitude);
                                    maxAltitude = Math.max(maxAltitude, altitude);
                                    maxSpeed = Math.max(maxSpeed, segmentSpeed);
                                    profileSegments.add(new ProfileSegment(this, time, totalDistance, altitude, segmentSpeed, i));
                                    altAccumulate = 0;
                                    altCount = 0;
                                }
                                // Shift the three-step window for the next speed.
                                distanceOld = distanceLast;
                                distanceLast = distanceNew;
                                timeOld = timeLast;
                                timeLast = timeNew;
                            } else {
                                // First point: starts the clock and adds a segment at time 0 whose
                                // altitude is its elevation, or 0 without one; altAccumulate is
                                // not cleared, so that elevation also enters the next segment's
                                // average.
                                startTime = trackPoint.time;
                                minAltitude = Math.min(minAltitude, altAccumulate);
                                maxAltitude = Math.max(maxAltitude, altAccumulate);
                                profileSegments.add(new ProfileSegment(this, 0, totalDistance, altAccumulate, 0, i));
                            }
                            lastLat = trackPoint.latitude;
                            lastLon = trackPoint.longitude;
                            lastTime = trackPoint.time;
                        }
                        // A paused collection makes the first point of the next collection a pause
                        // step.
                        if (col.paused) isPause = true;
                    }
                }

                // A score of -100000 on every control means no reference altitudes, and the
                // per-leg correction below is skipped.
                boolean hasAltitude = false;
                for (Iterator i = controls.iterator(); i.hasNext();) {
                    cp = (ControlPoint) i.next();
                    if (cp.score != -100000) hasAltitude = true;
                    trackPoints.add(cp);
                }

                if (hasAltitude) {
                    hasIndexes = false;

                    if (!indexText.equals("")) {
                        if (mode == 0) {
                            hasIndexes = true;
                            String[] sIndexes = indexText.split(",");
                            indexes = new int[sIndexes.length];
                            for (int i = 0; i < sIndexes.length; i++) indexes[i] = Integer.parseInt(sIndexes[i]);
                        }
                    }
                    // Extremes are recomputed from the corrected altitudes.
                    minAltitude = 10000;
                    maxAltitude = -100;
                    // Find the end of the first leg: after the loop profileSegment is the first
                    // segment of the next leg, or the last segment, and end is its index.
                    cp0 = (ControlPoint)trackPoints.elementAt(0);
                    double lat = cp0.latitude;
                    double lon = cp0.longitude;
                    Iterator iter = profileSegments.iterator();
                    ProfileSegment profileSegment = (ProfileSegment)iter.next();
                    int segment1 = profileSegment.leg;
                    // Altitude offsets against the controls at the start and end of the current leg
                    double alt0 = profileSegment.altitude - cp0.score;
                    int end = 0;
                    while (iter.hasNext() && profileSegment.leg == segment1) {
                        profileSegment = (ProfileSegment) iter.next();
                        end++;
                    }
                    // The control at index segment1 ends that leg, so alt1 is the mismatch at the
                    // leg's end.
                    cp = (ControlPoint) trackPoints.elementAt(segment1);
                    double lat2 = cp.latitude;
                    double lon2 = cp.longitude;
                    double alt1 = profileSegment.altitude - cp.score;
                    float[] dist = new float[2];
                    Location.distanceBetween(lat, lon, lat2, lon2, dist);
                    // Straight-line length of the leg between its controls, spread over the leg's
                    // segments for the index lookup.
                    double segmentDistance2 = dist[0];
                    double totalSegment1 = 0;
                    int n = 0;
                    int start = 0;
                    // Second pass over all segments while iter keeps running one leg ahead to find
                    // where each leg ends.
                    for (Iterator iter2 = profileSegments.iterator(); iter2.hasNext(); n++) {
                        ProfileSegment current = (ProfileSegment)iter2.next();
                        // On entering a new leg, its start offset is the previous end offset, and
                        // the new end offset, end index and control distance are looked up.
                        if (current.leg != segment1) {
                            segment1 = current.leg;
                            totalSegment1 += segmentDistance2;
                            int newEnd = end;
                            while (iter.hasNext() && profileSegment.leg == segment1) {
                                profileSegment = (ProfileSegment) iter.next();
                                newEnd++;
                            }
                            cp = (ControlPoint) trackPoints.elementAt(segment1);
                            start = end;
                            alt0 = alt1;
                            alt1 = profileSegment.altitude - cp.score;
                            Location.distanceBetween(lat2, lon2, cp.latitude, cp.longitude, dist);
                            lon2 = cp.longitude;
                            lat2 = cp.latitude;
                            end = newEnd;
                            segmentDistance2 = dist[0];
                        }
                        // Offset interpolated by position in the leg. Example: alt0 = 5, alt1 =
                        // -3, len = 4, pos = 2 gives 2.5 - 1.5 = 1, lowering this segment by 1; at
                        // pos = len it equals alt1, where the next leg starts.
                        double pos = n - start;
                        double len = end - start;
                        double alt = (1 - pos / len) * alt0 + alt1 * pos / len;
                        current.altitude -= alt;
                        minAltitude = Math.min(minAltitude, current.altitude);
                        maxAltitude = Math.max(maxAltitude, current.altitude);

                        if (hasIndexes) {
                            // Interpolate the altitude from the index table by distance along the course
                            double s0 = (pos * segmentDistance2 / len + totalSegment1) / metersPerStep;
                            // Example: s0 = 2.25 gives i0 = 2, i1 = 3, s = 0.25 and indexes[2] +
                            // 0.25 * (indexes[3] - indexes[2]); i1 is clamped so the last entry is
                            // reused at the table end.
                            int i0 = (int) s0;
                            int i1 = Math.min(i0 + 1, indexes.length - 1);
                            double s = s0 - i0;
                            alt = s * (indexes[i1] - indexes[i0]) + indexes[i0];
                            current.smoothedAltitude = alt;
                            minAltitude = Math.min(minAltitude, current.smoothedAltitude);
                            maxAltitude = Math.max(maxAltitude, current.smoothedAltitude);
                        }
                    }
                }
                // Round the range outward to 50 and choose the grid step: 123 to 187 becomes 100
                // to 200, range 100, step 25. Over 200 it widens to hundreds: 130 to 420 becomes
                // 100 to 450, then 100 to 500 with step 100.
                minAltitude = (int)minAltitude / 50 * 50;
                maxAltitude = (int)(maxAltitude + 49.9) / 50 * 50;
                if ((int)(maxAltitude - minAltitude) <= 50) gridStep = 10;
                else if ((int)(maxAltitude - minAltitude) <= 100) gridStep = 25;
                else if ((int)(maxAltitude - minAltitude) <= 200) gridStep = 50;
                else {
                    minAltitude = (int)minAltitude / 100 * 100;
                    maxAltitude = (int)(maxAltitude + 99.9) / 100 * 100;
                    gridStep = 100;
                }

                // The speed top rounds up to 10 above 30 and to 5 otherwise: 34 becomes 40, 23.2
                // becomes 25; the speed grid uses the same steps.
                if (maxSpeed > 30) maxSpeed = (int)(maxSpeed + 9.9) / 10 * 10;
                else maxSpeed = (int)(maxSpeed + 4.9) / 5 * 5;

            } catch (Exception e) {
                // Any failure while loading or processing closes the screen without drawing.
                ok = false;
            }

            if (!ok) {
                finish();
                return;
            }
        }
        // Paints are rebuilt on every draw; the altitude grid shares the altitude line's colour
        // and the speed grid the average-speed colour.
        Paint distancePaint = new Paint();
        distancePaint.setStrokeWidth(6);
        distancePaint.setAntiAlias(true);
        distancePaint.setColor(0xFFFF9A2F);
        distancePaint.setTextSize(textSize);
        Paint averageSpeedPaint = new Paint();
        averageSpeedPaint.setStrokeWidth(6);
        averageSpeedPaint.setAntiAlias(true);
        averageSpeedPaint.setColor(0xFF00B000);
        averageSpeedPaint.setTextSize(textSize);
        Paint speedPaint = new Paint();
        speedPaint.setStrokeWidth(6);
        speedPaint.setAntiAlias(true);
        speedPaint.setColor(0xFF7DEB34);
        speedPaint.setTextSize(textSize);
        Paint speedGridPaint = new Paint();
        speedGridPaint.setStrokeWidth(3);
        speedGridPaint.setAntiAlias(true);
        speedGridPaint.setColor(0xFF00B000);
        speedGridPaint.setTextSize(textSize);
        Paint altitudePaint = new Paint();
        altitudePaint.setStrokeWidth(6);
        altitudePaint.setAntiAlias(true);
        altitudePaint.setColor(0xFF0080FF);
        altitudePaint.setTextSize(textSize);
        Paint smoothedAltitudePaint = new Paint();
        smoothedAltitudePaint.setStrokeWidth(2);
        smoothedAltitudePaint.setAntiAlias(true);
        smoothedAltitudePaint.setColor(0xFF66B3FF);
        smoothedAltitudePaint.setTextSize(textSize);
        Paint altitudeGridPaint = new Paint();
        altitudeGridPaint.setStrokeWidth(3);
        altitudeGridPaint.setAntiAlias(true);
        altitudeGridPaint.setColor(0xFF0080FF);
        altitudeGridPaint.setTextSize(textSize);
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(0xFF888888);
        linePaint.setTextSize(textSize);
        Paint blackPaint = new Paint();
        blackPaint.setStrokeWidth(2);
        blackPaint.setColor(0xFF000000);
        int x, x0 = 0, y, y0 = 0, y2, y2t = 0, y3, y3t = 0, ys, speedValue = 0, xt = 0, yavg, yavgt = 0;
        double s1, s2;
        // Leg of the previous segment; a change marks a boundary.
        int segment1 = 1;
        ProfileSegment profileSegment;
        // Distance axis top rounded up to 100 m, e.g. 1234 m gives 1300.
        int totalDistanceNompr = 100 * (((int) totalDistance + 99) / 100);

        double tacc = 0;
        if (showSpeed || showAverageSpeed) {
            double ds = (maxSpeed > 30) ? 10 : 5;
            // Example: maxSpeed 25 with step 5 gives five bands and four lines at height -
            // height/5 * i.
            int ns = (int) ((maxSpeed) / ds);
            for (int i = 1; i < ns; i++) {
                y = height - (height / ns) * i;
                canvas.drawLine(0, y, width, y, speedGridPaint);
            }
        }

        if (showAltitude) {
            // Same banding for altitude, e.g. 100 to 200 with step 25 gives four bands, lines
            // shifted down 2 pixels.
            int na = (int) (maxAltitude - minAltitude) / gridStep;
            for (int i = 1; i < na; i++) {
                y = height - (height / na) * i + 2;
                canvas.drawLine(0, y, width, y, altitudeGridPaint);
            }
        }

        int totalSegments = profileSegments.size();
        Iterator iter = profileSegments.iterator();
        for (int i = 0; i < totalSegments; i++) {
            profileSegment = (ProfileSegment)iter.next();
            // Unscaled x is time / secondsPerPixel, converted to view coordinates by
            // profileView.toViewPoint.
            x = (int)profileView.toViewPoint(new PointF(profileSegment.time / secondsPerPixel, 0)).x;
            s1 = height;
            s2 = profileSegment.distance;
            // Each series is scaled to the plot height against its own axis top, so all share one
            // area with separate scales.
            y = (int)(s1 - s2 * s1 / totalDistanceNompr);
            s2 = profileSegment.altitude;
            y2 = (int)(s1 - (s2 - minAltitude) * s1 / (maxAltitude - minAltitude));
            s2 = profileSegment.smoothedAltitude;
            y3 = (int)(s1 - (s2 - minAltitude) * s1 / (maxAltitude - minAltitude));
            s2 = profileSegment.speed;
            ys = (int)(s1 - s2 * s1 / maxSpeed);

            // The first segment only stores its coordinates; each line runs from the previous
            // segment's point to this one.
            if (i != 0) {
                // Distance line
                if (showDistance) canvas.drawLine(x0, y0, x, y, distancePaint);

                // Altitude lines
                if (showAltitude) {
                    if (hasIndexes) canvas.drawLine(x0, y3t, x, y3, smoothedAltitudePaint);
                    canvas.drawLine(x0, y2t, x, y2, altitudePaint);
                }

                // Speed line
                if (showSpeed) canvas.drawLine(x0, speedValue, x, ys, speedPaint);
            }

            // Average speed line for each leg
            if (showAverageSpeed && ((profileSegment.leg != segment1) || ((i + 1) == totalSegments))) {
                // The average covers distance and time from the previous boundary up to this
                // segment, drawn as a step: a vertical join at the previous boundary and a level
                // line to here.
                double ds = profileSegment.distance - acc;
                double dt = profileSegment.time;
                yavg = (int)(s1 - ds * 3600 / (dt - tacc) / 1.05 * s1 / maxSpeed);
                canvas.drawLine(xt, yavgt, xt, yavg, averageSpeedPaint);
                canvas.drawLine(xt, yavg, x, yavg, averageSpeedPaint);
                acc = profileSegment.distance;
                tacc = profileSegment.time;
                yavgt = yavg;
                xt = x;
            }

            // Vertical separator line
            if (profileSegment.leg != segment1)
            {
                // The separator spans the label strip too, with the number of the leg just ended
                // written at its foot.
                canvas.drawLine(x, 0, x, height + textY, linePaint);
                canvas.drawText(Integer.toString(segment1), x + 4, height + textY, linePaint);
                segment1 = profileSegment.leg;
            }

            // Keep this segment's points as the start of the next lines.
            x0 = x;
            y0 = y;
            y2t = y2;
            y3t = y3;
            speedValue = ys;
        }

        // Baseline of the plot, then labels left to right, each shown label moving the next by 125
        // scaled units.
        canvas.drawLine(0, height, width, height, blackPaint);
        int xInfo = 6;
        if (showAltitude) {
            canvas.drawText(Integer.toString((int) minAltitude) + " m", xInfo, height - 2, altitudePaint);
            canvas.drawText(Integer.toString((int) maxAltitude) + " m", xInfo, textY, altitudePaint);
            xInfo += profileView.getSampleSize(125);
        }
        if (showSpeed || showAverageSpeed) {
            canvas.drawText(Integer.toString((int) maxSpeed) + " km/h", xInfo, textY, averageSpeedPaint);
            xInfo += profileView.getSampleSize(125);
        }
        if (showDistance) {
            canvas.drawText(Integer.toString(totalDistanceNompr) + " m", xInfo, textY, distancePaint);
            xInfo += profileView.getSampleSize(125);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches are reported as not handled.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // The caller supplies resultfile and totaltime; totaltime sets how much time one pixel
        // column spans.
        resultFile = bundle.getString("resultfile");
        totalTime = bundle.getLong("totaltime");

        setTitle(bundle.getString("resulttitle"));

        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Missing flags are stored as true, so once these writes succeed the reads below get
        // stored values and the false fallback for average speed is not used.
        if (!prefs.contains("profile_show_altitude")) {
            editor.putBoolean("profile_show_altitude", true);
            editor.commit();
        }
        if (!prefs.contains("profile_show_distance")) {
            editor.putBoolean("profile_show_distance", true);
            editor.commit();
        }
        if (!prefs.contains("profile_show_speed")) {
            editor.putBoolean("profile_show_speed", true);
            editor.commit();
        }
        if (!prefs.contains("profile_show_avg_speed")) {
            editor.putBoolean("profile_show_avg_speed", true);
            editor.commit();
        }

        showAltitude = prefs.getBoolean("profile_show_altitude", true);
        showDistance = prefs.getBoolean("profile_show_distance", true);
        showSpeed = prefs.getBoolean("profile_show_speed", true);
        showAverageSpeed = prefs.getBoolean("profile_show_avg_speed", false);

        // The view receives this activity as its second argument and starts at scale 3.
        profileView = new ZoomableImageView(this, this);
        profileView.setBaseSize(20.0f);
        profileView.setCurrentScale(3.0f);
        setContentView(profileView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item has its own group so onPrepareOptionsMenu can show one entry of each on/off
        // pair; the average-speed groups are 6 and 7 and the distance groups 4 and 5, not in item
        // order.
        menu.add(0, 1, 0, R.string.toggle_alt_on);
        menu.add(1, 2, 0, R.string.toggle_alt_off);
        menu.add(2, 3, 0, R.string.toggle_speed_on);
        menu.add(3, 4, 0, R.string.toggle_speed_off);
        menu.add(6, 5, 0, R.string.toggle_avgspeed_on);
        menu.add(7, 6, 0, R.string.toggle_avgspeed_off);
        menu.add(4, 7, 0, R.string.toggle_dist_on);
        menu.add(5, 8, 0, R.string.toggle_dist_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items 1 to 8 set the flag named by their pair; Up returns at once without saving.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves the screen as Back does.
                onBackPressed();
                return true;
            case 1:
                showAltitude = true;
                break;
            case 2:
                showAltitude = false;
                break;
            case 3:
                showSpeed = true;
                break;
            case 4:
                showSpeed = false;
                break;
            case 5:
                showAverageSpeed = true;
                break;
            case 6:
                showAverageSpeed = false;
                break;
            case 7:
                showDistance = true;
                break;
            case 8:
                showDistance = false;
                break;
        }
        // Every other selection, including unlisted ids, saves all four flags and redraws, reusing
        // the segments built on the first draw.
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("profile_show_altitude", showAltitude);
        editor.putBoolean("profile_show_distance", showDistance);
        editor.putBoolean("profile_show_speed", showSpeed);
        editor.putBoolean("profile_show_avg_speed", showAverageSpeed);
        editor.commit();
        profileView.invalidate();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // For each flag the entry that would set its current value is hidden, leaving the one that
        // flips it.
        if (showAltitude) {
            menu.setGroupVisible(0, false);
            menu.setGroupVisible(1, true);
        } else {
            menu.setGroupVisible(0, true);
            menu.setGroupVisible(1, false);
        }
        if (showSpeed) {
            menu.setGroupVisible(2, false);
            menu.setGroupVisible(3, true);
        } else {
            menu.setGroupVisible(2, true);
            menu.setGroupVisible(3, false);
        }
        if (showAverageSpeed) {
            menu.setGroupVisible(6, false);
            menu.setGroupVisible(7, true);
        } else {
            menu.setGroupVisible(6, true);
            menu.setGroupVisible(7, false);
        }
        if (showDistance) {
            menu.setGroupVisible(4, false);
            menu.setGroupVisible(5, true);
        } else {
            menu.setGroupVisible(4, true);
            menu.setGroupVisible(5, false);
        }
        return true;
    }
}
