/*
 * Shows a course on its calibrated map in a zoomable view and paints walls, controls, bearing
 * marks, connecting lines and a scale bar over it in draw(), the MapOverlay method. onCreate loads
 * the course and then picks one case. A course with no map needs two or more waypoints and gets a
 * blank bitmap built lazily in draw. A missing map file is handed to FileDownloadActivity, whose
 * result onActivityResult uses to rebuild the calibration and bitmap. Otherwise a hidden course
 * shows only a message, or the calibration is checked and the map bitmap loaded. loadMapBitmap
 * writes its downsampling factor into the current calibration, so the calibration must be replaced
 * before a reload, never after.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Vector;

import app.scanner.util.RaceUtils;

public class EditCourseActivity extends AppCompatActivity implements MapOverlay, DoneCallback {

    private ZoomableImageView mapView = null;
    private Bitmap               mapBitmap = null;   // The map that we draw the route on
    /**
     * True when the file resolved for the course's map id under gpsorienteering/mapids exists at
     * onCreate time; a course can name a map whose file is not on the device.
     */
    private boolean               mapExists = false;
    String  courseId;
    Course  course;
    MapCalibration calibration = null;
    String mapPath;
    /**
     * Set only when the course hides itself until its start opens and every result cached for the
     * course is downloaded; draw then paints a message and nothing else.
     */
    private boolean hideUntilOpen = false;
    /**
     * Null until the end of onCreate; draw skips the scale bar while it is null.
     */
    private ScaleBar scaleBar = null;

    // Up leaves the screen as Back does.
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences extPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        extPrefs.getString("username",  "");
        Bundle extras = getIntent().getExtras();
        // The course is loaded before any map lookup because the map id used for the file path and
        // calibration comes from the loaded course.
        courseId = extras.getString("courseid");
        calibration = new MapCalibration(this);
        course = new Course(courseId);
        course.load(this);

        mapView = new ZoomableImageView(this, this);
        File root = this.getFilesDir();
        File mapidDir = new File(root + "/gpsorienteering/mapids");
        MapImageFilter mapFilter = new MapImageFilter(course.getMapId());
        // Resolves to filesDir/gpsorienteering/mapids/ plus the file name MapImageFilter finds for
        // the course's map id.
        File mapPathObj =  new File(mapidDir + "/" + mapFilter.findMapFile(this));
        mapExists = mapPathObj.exists();

        course.getMap();

        /*
          Check whether any result of this course has not been downloaded yet.
          The hide-until-open setting only applies when all results are downloaded.
         */
        SharedFilesStore store = new SharedFilesStore(this);
        boolean hideIfUndownloaded = false;
        // Any cached result with no download status, or one not marked downloaded, sets the flag;
        // a course with no cached results leaves it false, so hiding then applies.
        for (ResultEntry resultEntry : (Vector<ResultEntry>) new ResultCache(this, this).getResultsByCourse(course.getCourseId())) {
            DownloadStatus downloadStatus = store.findResult(RaceUtils.stripExtension(resultEntry.fileName));
            if ((downloadStatus == null) || !downloadStatus.downloaded) {
                hideIfUndownloaded = true;
            }
        }
        // Example: a course set to hide until its start opens, with three results of which one is
        // not downloaded, is shown anyway because hideIfUndownloaded is true.
        if (course.isHideUntilStartOpens() && !hideIfUndownloaded) {
            hideUntilOpen = true;
        }

        // Cases are tested in order, and only the final else loads a bitmap: no map name, then a
        // named map missing on disk, then hidden, then a bad or uncalibrated calibration. In the
        // first three cases mapBitmap stays null, so draw builds a blank one.
        if (course.getMap().equals("")) {
            if (course.getWaypointCount() < 2) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_course_no_map_at_least2cp), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (!mapExists) {
            if (!course.getMapId().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT).show();
                // Request code 48 is the one onActivityResult checks before reloading the map.
                startActivityForResult(new Intent(this, FileDownloadActivity.class).putExtra("itemtype", 4).putExtra("mapid", course.getMapId()), 48);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT).show();
            }
        } else if (hideUntilOpen) {
            // The course is hidden; draw() shows a message instead of the map.
        } else if (!calibration.loadFile(course.getMapId())) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (!calibration.isCalibrated()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // mapPath is set only in this branch and in the reload after a download.
            mapPath = mapPathObj.toString();
            mapBitmap = loadMapBitmap(mapPath);
            if (mapBitmap == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mapView.setImageBitmap(mapBitmap);
            mapView.setBackgroundColor(0xffe0e0e0);
        }
        // In the loading branch, loadMapBitmap has just stored its sample factor in the
        // calibration, so the view receives the same factor the bitmap was decoded with.
        mapView.setBlank(calibration.getPixelScale());
        setContentView(mapView);
        // Fits only when there are two or more waypoints and the calibration is calibrated;
        // otherwise the view keeps its default bounds.
        fitMapToCheckpoints();

        scaleBar = new ScaleBar(mapView, calibration);
        setTitle(course.getRouteName());

        /* Constructed for its side effects; the instance is not kept. */
        new ResultCache(this, this);
    }

    /**
     * Builds the bounding box of all waypoints in map pixels, seeded from the first waypoint so
     * the box never includes a zero origin. Example: waypoints at map points (100,50), (300,20)
     * and (200,400) give RectF(100,20,300,400).
     */
    void fitMapToCheckpoints() {
        if ((course.getWaypointCount() >= 2) && calibration.isCalibrated()) {
            ControlPoint firstControlPoint = (ControlPoint)course.getWaypoints().elementAt(0);
            PointF firstMapPoint = calibration.toMap(firstControlPoint.latitude, firstControlPoint.longitude);
            float minX = firstMapPoint.x;
            float maxX = firstMapPoint.x;
            float minY = firstMapPoint.y;
            float maxY = firstMapPoint.y;

            for (ControlPoint pt : (Vector<ControlPoint>) course.getWaypoints()) {
                PointF mapPoint = calibration.toMap(pt.latitude, pt.longitude);
                if (mapPoint.x < minX) {
                    minX = mapPoint.x;
                }
                if (mapPoint.x > maxX) {
                    maxX = mapPoint.x;
                }
                if (mapPoint.y < minY) {
                    minY = mapPoint.y;
                }
                if (mapPoint.y > maxY) {
                    maxY = mapPoint.y;
                }
            }
            mapView.setContentBounds(new RectF(minX, minY, maxX, maxY));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 219 for request 48 reloads. A fresh calibration is made before
        // loadMapBitmap because that method stores its sample factor in whichever calibration is
        // current. If the course still names no map, mapBitmap stays null and draw builds a blank
        // one.
        if ((requestCode == 48) && (resultCode == 219)) {
            course.getMap();
            mapBitmap = null;
            calibration = new MapCalibration(this);
            if (!course.getMap().equals("")) {
                calibration.loadFile(course.getMapId());
                File root = this.getFilesDir();
                File mapidDir = new File(root + "/gpsorienteering/mapids");
                MapImageFilter mapFilter = new MapImageFilter(course.getMapId());
                mapPath =  new File(mapidDir + "/" + mapFilter.findMapFile(this)).toString();

                mapBitmap = loadMapBitmap(mapPath);
                if (mapBitmap == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                mapView.setImageBitmap(mapBitmap);
                mapView.setBackgroundColor(0xffe0e0e0);
            }
            fitMapToCheckpoints();
            scaleBar = new ScaleBar(mapView, calibration);
        } else if (requestCode == 49) {
            /* Constructed for its side effects; the instance is not kept. */
            new ResultCache(this, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles whichever bitmap is held, either the decoded map or the blank one built in
        // draw.
        if (mapBitmap != null) {
            mapBitmap.recycle();
        }
    }

    // For handling configuration changes, like screen orientation changes.
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {

        // Reached when no map image was loaded. RouteBoundsFitter is given the calibration, the
        // new bitmap and the course's latitude and longitude bounds before the view shows the
        // bitmap.
        if (mapBitmap == null) {
            // Needs to be created here, and not in onCreate(), as the map view
            // does not know its size in onCreate().
            mapBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            mapBitmap.eraseColor(0xfff0f0f0);

            RouteBoundsFitter boundsFitter = new RouteBoundsFitter();
            boundsFitter.fit(calibration, mapBitmap, course.getMaxLat(), course.getMinLon(), course.getMinLat(), course.getMaxLon());
            mapView.setImageBitmap(mapBitmap);
        }

        // paint draws control circles, triangles, connecting lines and all text, mbtPaint draws
        // bearing marks, and rPaint draws walls in thicker opaque red.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mapView.getSampleSize(4));
        paint.setAntiAlias(true);
        paint.setColor(0xafff00ff);
        Paint mbtPaint = new Paint();
        mbtPaint.setStyle(Paint.Style.STROKE);
        mbtPaint.setStrokeWidth(mapView.getSampleSize(4));
        mbtPaint.setAntiAlias(true);
        mbtPaint.setColor(0xafff00ff);  // Bearing marks
        Paint rPaint = new Paint();
        rPaint.setStyle(Paint.Style.STROKE);
        rPaint.setStrokeWidth(mapView.getSampleSize(6));
        rPaint.setAntiAlias(true);
        rPaint.setColor(0xffff0000);

        int   pointRadius   = mapView.getSampleSize(15);
        int   lineLength    = pointRadius;  // Length for the map bearing lines
        int   crossRadius   = mapView.getSampleSize(8);
        // Turned below into a per-character offset for roughly centring labels. Example: text size
        // 40 gives 0.57 × 40 / 2 = 11.4, so a two-character label starts 22.8 pixels left of its
        // point.
        float strLength     = (float) 0.57;

        /* If we are not allowed to view the course on the map yet, only draw the message! */
        if (hideUntilOpen) {
            paint.setTextSize(mapView.getSampleSize(40));
            paint.setColor(0xff000000);
            paint.setStyle(Paint.Style.FILL);
            String[] rows = getString(R.string.hide_before_open).split("\n");
            int curY = mapView.getSampleSize(100);
            for (int i=0;i<rows.length;i++) {
                canvas.drawText(rows[i], mapView.getSampleSize(50), curY, paint);
                curY += mapView.getSampleSize(70);
            }
            return;
        }

        /* Grow controls and bearing marks to their scaled size when that is larger than the minimum size. */
        boolean drawCrosses = false;
        int calculatedPointRadius = pointRadius;
        int calculatedOddPointRadius = lineLength;

        // The scaled size replaces the minimum only when larger, and only then are crosses drawn
        // inside circles. Example: if pointRadius is 15 and toRealDistance(15.0) × getMinScale()
        // is 24, circles get radius 24 with crosses.
        if (calibration.toRealDistance(15.0) * mapView.getMinScale() > pointRadius) {
            calculatedPointRadius = (int) (calibration.toRealDistance(15.0) * mapView.getMinScale());
            drawCrosses = true;
        }
        if (calibration.toRealDistance(25.0) * mapView.getMinScale() > pointRadius) {
            calculatedOddPointRadius = (int) (calibration.toRealDistance(25.0) * mapView.getMinScale());
        }

        /* Text size follows the control radius, kept between 35 and 200. */
        float textPixelSize = (float) Math.min(Math.max(35f, calculatedPointRadius), 200);
        textPixelSize = mapView.getSampleSize((int)textPixelSize);
        strLength = strLength * textPixelSize; 
        // From here pointRadius holds the 25-based length used for bearing marks and their label
        // offset, while calculatedPointRadius sizes control circles and trims connecting lines.
        pointRadius = calculatedOddPointRadius;

        strLength = strLength / 2;
        paint.setTextSize(textPixelSize);

        // Walls are drawn first, so controls and lines paint over them.
        for (CoordinatePair wall : (Vector<CoordinatePair>) course.getWalls()) {
            PointF fromPoint = calibration.toMap(wall.getFirst().latitude, wall.getFirst().longitude);
            PointF mapFromPoint = mapView.toViewPoint(fromPoint);
            PointF toPoint = calibration.toMap(wall.getSecond().latitude, wall.getSecond().longitude);
            PointF mapToPoint = mapView.toViewPoint(toPoint);
            canvas.drawLine(mapFromPoint.x, mapFromPoint.y, mapToPoint.x, mapToPoint.y, rPaint);
        }

        float previousX = 0;
        float previousY = 0;
        ControlPoint lastRadiusPoint = null;
        int waypointIndex = 0;
        // previousX/previousY hold the last waypoint's view position and lastRadiusPoint the last
        // waypoint. The start is drawn one step late, while handling index 1, because its
        // direction depends on the second waypoint. A one-waypoint course takes its own branch and
        // never advances waypointIndex.
        for (ControlPoint cpt : (Vector<ControlPoint>) course.getWaypoints()) {
            boolean isMbtPoint = cpt.isPrimary();
            boolean isFinishPoint = (waypointIndex == (course.getWaypointCount() - 1));

            PointF mapPos = calibration.toMap(cpt.latitude, cpt.longitude);

            PointF viewPos = mapView.toViewPoint(mapPos);

            float thisX = viewPos.x;
            float thisY = viewPos.y;

            /* Draw starting positions. */
            paint.setStyle(Paint.Style.STROKE);
            if (course.getWaypointCount() == 1) {
                if (!isMbtPoint) {
                    drawTriangle(canvas, paint, drawCrosses, thisX, thisY, calculatedPointRadius, -Math.PI / 2, crossRadius);
                } else {
                    // A distance of 1000.0 is treated as no bearing set; for a lone waypoint it is
                    // replaced by 90 and stored on the waypoint.
                    if (cpt.distance == 1000.0) {
                        cpt.distance = 90;
                    }
                    drawBearingMark(canvas, thisX, thisY, pointRadius, cpt.distance, false, false, mbtPaint);
                }
            /* Draw secondary start point. */
            } else {
                ControlPoint previousRadiusPoint = lastRadiusPoint;
                if (waypointIndex == 1) {
                    if (!previousRadiusPoint.isPrimary()) {
                        // atan2 of the view-space step from start to second waypoint gives the
                        // radians direction of the triangle's first vertex, so the triangle points
                        // along the first leg.
                        double directionAngle = Math.atan2(thisY - previousY, thisX - previousX);
                        drawTriangle(canvas, paint, drawCrosses,
                                     previousX, previousY,
                                     calculatedPointRadius,
                                     directionAngle,
                                     crossRadius);
                    } else {
                        // Calculate angle
                        double directionAngle = previousRadiusPoint.distance;
                        if (previousRadiusPoint.distance == 1000.0) {
                            // The y difference is taken as previous minus this because canvas y
                            // grows downward.
                            directionAngle = RaceUtils.normalizeAngle(RaceUtils.bearingDegrees(previousY - thisY, thisX - previousX) + 90);
                            // The drawn and stored value is the bearing plus 90, normalised, so later
                            // frames skip this computation and draw the same mark.
                            previousRadiusPoint.distance = directionAngle;
                        }
                        drawBearingMark(canvas, previousX, previousY, pointRadius, directionAngle, false, false, mbtPaint);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawText("S", previousX - mapView.getSampleSize(20), previousY - pointRadius - mapView.getSampleSize(15), paint);
                    }
                }

                // Every waypoint after the start is drawn as a bearing mark if primary or as a
                // circle otherwise, with a double circle for the last one.
                if (waypointIndex > 0) {
                    if (isMbtPoint) {
                        lastRadiusPoint = cpt;
                        double bearingAngle = cpt.distance;
                        if (cpt.distance == 1000.0) {
                            // Calculate angle
                            bearingAngle = RaceUtils.normalizeAngle(RaceUtils.bearingDegrees(previousY - thisY, thisX - previousX) + 90);
                            cpt.distance = bearingAngle;
                        }
                        // The finish passes true for withPunch, which draws the mark as two
                        // parallel bars instead of one.
                        drawBearingMark(canvas, thisX, thisY, pointRadius, bearingAngle, isFinishPoint, false, mbtPaint);
                    } else {
                        lastRadiusPoint = cpt;
                        // Draw the control circle
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(thisX, thisY, calculatedPointRadius, paint);
                        if (drawCrosses) {
                            canvas.drawLine(thisX - crossRadius, thisY - crossRadius, thisX + crossRadius, thisY + crossRadius, paint);
                            canvas.drawLine(thisX - crossRadius, thisY + crossRadius, thisX + crossRadius, thisY - crossRadius, paint);
                        }

                        // Draw an inner circle for the finish point.
                        if (isFinishPoint) {
                            canvas.drawCircle(thisX, thisY, (int) (calculatedPointRadius * 0.7), paint);
                        }
                    }

                    // Labels every point except the last. The label is the name, plus
                    // "-description" when the description is non-empty, plus "[Np]" when the race
                    // type is 2. Example: name 31, description A and number 10 give "31-A[10p]".
                    if (!isFinishPoint) {
                        paint.setStyle(Paint.Style.FILL);
                        String str = lastRadiusPoint.name;
                        if (!lastRadiusPoint.description.equals("")) {
                            str = str + "-" + lastRadiusPoint.description;
                        }
                        if (course.getRaceType() == 2) {
                            str = str + "[" + Integer.toString(lastRadiusPoint.number) + "p]";
                        }
                        // The label sits above the mark by that mark's own size, so bearing marks
                        // and circles differ.
                        float radiusToMatch = isMbtPoint ? pointRadius : calculatedPointRadius;
                        canvas.drawText(str, thisX - str.length() * strLength, thisY - radiusToMatch - mapView.getSampleSize(15), paint);
                    }

                    // Draw line between the two points for race type 0.
                    if (course.getRaceType() == 0) {
                        // Trims the leg so it stops at circle edges but reaches bearing marks.
                        // Example: previous (0,0), this (100,0), radius 20 give ratio 0.2; the end
                        // becomes (80,0) unless this point is primary, and the start becomes
                        // (20,0) unless the previous point is primary. Legs no longer than the
                        // radius are not drawn.
                        float dx = thisX - previousX;
                        float dy = thisY - previousY;
                        float dist = (float)Math.sqrt(dx * dx + dy * dy);
                        if (dist > calculatedPointRadius) {
                            float newThisX = previousX;
                            float newThisY = previousY;
                            float newPrevX = thisX;
                            float newPrevY = thisY;
                            float pointRatio = (float)calculatedPointRadius / dist;
                            if (!isMbtPoint) {
                                newPrevX = newPrevX * (1 - pointRatio) + pointRatio * previousX;
                                newPrevY = newPrevY * (1 - pointRatio) + pointRatio * previousY;
                            }
                            if (!previousRadiusPoint.isPrimary()) {
                                newThisX = newThisX * (1 - pointRatio) + pointRatio * thisX;
                                newThisY = newThisY * (1 - pointRatio) + pointRatio * thisY;
                            }
                            canvas.drawLine(newThisX, newThisY, newPrevX, newPrevY, paint);
                        }
                    }
                } else {
                    lastRadiusPoint = cpt;
                }
                previousX = thisX;
                previousY = thisY;
                waypointIndex++;
            }
        }
        
        // Recalculated every frame from the current view. A translucent white rounded box goes
        // behind the bar, with end ticks, and the label is right-aligned using about 20 sampled
        // pixels per character.
        if (scaleBar != null) {
            scaleBar.recalculate();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0ffffff);
            canvas.drawRoundRect(new RectF(scaleBar.getBarLeft() - mapView.getSampleSize(10), scaleBar.getBarY() - mapView.getSampleSize(30),
                                           scaleBar.getBarRight() + mapView.getSampleSize(10), scaleBar.getBarY() + mapView.getSampleSize(45)),
                                 mapView.getSampleSize(10),
                                 mapView.getSampleSize(10),
                                 paint);
            paint.setColor(0xff000000);
            paint.setStrokeWidth(mapView.getSampleSize(4));
            canvas.drawLine(scaleBar.getBarLeft(), scaleBar.getBarY() - mapView.getSampleSize(20), scaleBar.getBarLeft(), scaleBar.getBarY() + mapView.getSampleSize(20), paint);
            canvas.drawLine(scaleBar.getBarRight(), scaleBar.getBarY() - mapView.getSampleSize(20), scaleBar.getBarRight(), scaleBar.getBarY() + mapView.getSampleSize(20), paint);
            canvas.drawLine(scaleBar.getBarLeft(), scaleBar.getBarY(), scaleBar.getBarRight(), scaleBar.getBarY(), paint);
            paint.setStrokeWidth(mapView.getSampleSize(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mapView.getSampleSize(35));
            String currentScale = Integer.toString(scaleBar.getScaleMeters()) + " m";
            canvas.drawText(currentScale, scaleBar.getBarRight() - mapView.getSampleSize(currentScale.length() * 20), scaleBar.getBarY() + mapView.getSampleSize(35), paint);
        }

        /* Update the title with the course length */
        setTitle(course.getRouteName() + " - " + Integer.toString(course.getLength()) + " m.");
    }

    /**
     * Places three vertices circleRadius from the centre at direction, direction + 120° and
     * direction + 240° (radians), giving an equilateral triangle whose first vertex points along
     * direction. Example: -π/2 points straight up, since canvas y grows downward.
     */
    private void drawTriangle(Canvas canvas, Paint paint, boolean drawCrosses, float thisX, float thisY, float circleRadius, double direction, final int crossSize) {
        double bearingAngle1 = direction + ((2 * Math.PI) / 3);
        double bearingAngle2 = direction + ((4 * Math.PI) / 3);
        float p1X = (float)(thisX + circleRadius * Math.cos(direction));
        float p1Y = (float)(thisY + circleRadius * Math.sin(direction));
        float p2X = (float)(thisX + circleRadius * Math.cos(bearingAngle1));
        float p2Y = (float)(thisY + circleRadius * Math.sin(bearingAngle1));
        float p3X = (float)(thisX + circleRadius * Math.cos(bearingAngle2));
        float p3Y = (float)(thisY + circleRadius * Math.sin(bearingAngle2));

        canvas.drawLine(p1X, p1Y, p2X, p2Y, paint);
        canvas.drawLine(p2X, p2Y, p3X, p3Y, paint);
        canvas.drawLine(p3X, p3Y, p1X, p1Y, paint);

        if (drawCrosses) {
            canvas.drawLine(thisX - crossSize, thisY - crossSize, thisX + crossSize, thisY + crossSize, paint);
            canvas.drawLine(thisX - crossSize, thisY + crossSize, thisX + crossSize, thisY - crossSize, paint);
        }

    }

    /**
     * P1 and P2 lie lineLength from the point at bearing + 90 and bearing − 90, giving a bar 2 ×
     * lineLength long through the point. Each end gets a side tick lineLength/3 along each side of
     * the bearing axis. withPunch replaces the bar with two parallel bars shifted lineLength/10
     * each way. withFreeNorth adds a 60° arc at 1.5 × lineLength with end strokes, only when that
     * radius exceeds getSampleSize(40).
     */
    private void drawBearingMark(Canvas canvas, float thisX, float thisY, float lineLength, double bearingAngle, boolean withPunch, boolean withFreeNorth, Paint paint) {

        // Calculate the points for the line
        float P1X = RaceUtils.offsetX(thisX, bearingAngle + 90.0, lineLength);
        float P1Y = RaceUtils.offsetY(thisY, bearingAngle + 90.0, lineLength);
        float P2X = RaceUtils.offsetX(thisX, bearingAngle - 90.0, lineLength);
        float P2Y = RaceUtils.offsetY(thisY, bearingAngle - 90.0, lineLength);
        float offset3Length = lineLength / 3;   // Length of the side lines.

        float P1X1 = RaceUtils.offsetX(P1X, bearingAngle - 180.0, offset3Length);
        float P1Y1 = RaceUtils.offsetY(P1Y, bearingAngle - 180.0, offset3Length);
        float P1X2 = RaceUtils.offsetX(P1X, bearingAngle, offset3Length);
        float P1Y2 = RaceUtils.offsetY(P1Y, bearingAngle, offset3Length);
        float P2X1 = RaceUtils.offsetX(P2X, bearingAngle - 180.0, offset3Length);
        float P2Y1 = RaceUtils.offsetY(P2Y, bearingAngle - 180.0, offset3Length);
        float P2X2 = RaceUtils.offsetX(P2X, bearingAngle, offset3Length);
        float P2Y2 = RaceUtils.offsetY(P2Y, bearingAngle, offset3Length);

        if (!withPunch) {
            canvas.drawLine(P1X, P1Y, P2X, P2Y, paint);
        } else {
            float punchRadius = lineLength / 10;
            canvas.drawLine(RaceUtils.offsetX(P1X, bearingAngle, punchRadius), RaceUtils.offsetY(P1Y, bearingAngle, punchRadius),
                            RaceUtils.offsetX(P2X, bearingAngle, punchRadius), RaceUtils.offsetY(P2Y, bearingAngle, punchRadius), paint);
            canvas.drawLine(RaceUtils.offsetX(P1X, bearingAngle - 180, punchRadius), RaceUtils.offsetY(P1Y, bearingAngle - 180, punchRadius),
                            RaceUtils.offsetX(P2X, bearingAngle - 180, punchRadius), RaceUtils.offsetY(P2Y, bearingAngle - 180, punchRadius), paint);
        }
        canvas.drawLine(P1X1, P1Y1, P1X2, P1Y2, paint);
        canvas.drawLine(P2X1, P2Y1, P2X2, P2Y2, paint);

        if (withFreeNorth) {
            float arcRadius  = lineLength * 3 / 2;
            float endMark    = lineLength / 4;
            if (arcRadius > mapView.getSampleSize(40)) {
                RectF arcRect = new RectF(thisX - arcRadius, thisY - arcRadius, thisX + arcRadius, thisY + arcRadius);
                // Canvas arcs measure degrees clockwise from the positive x axis, so the bearing
                // is negated and the 60° sweep starts 30° before it.
                canvas.drawArc(arcRect, (float)(-30.0 - bearingAngle), (float)60.0, false, paint);
    
                float X1 = (float)(thisX + arcRadius * Math.sin((bearingAngle - 30.0 + 90.0) * Math.PI / 180));
                float Y1 = (float)(thisY + arcRadius * Math.cos((bearingAngle - 30.0 + 90.0) * Math.PI / 180));
                float X1m45 = RaceUtils.offsetX(X1, bearingAngle - 30.0 + 45.0 + 90.0, endMark);
                float Y1m45 = RaceUtils.offsetY(Y1, bearingAngle - 30.0 + 45.0 + 90.0, endMark);
                float X1p45 = RaceUtils.offsetX(X1, bearingAngle - 30.0 + 135.0 + 90.0, endMark);
                float Y1p45 = RaceUtils.offsetY(Y1, bearingAngle - 30.0 + 135.0 + 90.0, endMark);
                canvas.drawLine(X1, Y1, X1m45, Y1m45, paint);
                canvas.drawLine(X1, Y1, X1p45, Y1p45, paint);
    
                float X2 = (float)(thisX + arcRadius * Math.sin((bearingAngle + 30.0 + 90.0) * Math.PI / 180));
                float Y2 = (float)(thisY + arcRadius * Math.cos((bearingAngle + 30.0 + 90.0) * Math.PI / 180));
                float X2m45 = RaceUtils.offsetX(X2, bearingAngle - 30.0 + 10.0 + 90.0, endMark);
                float Y2m45 = RaceUtils.offsetY(Y2, bearingAngle - 30.0 + 10.0 + 90.0, endMark);
                float X2p45 = RaceUtils.offsetX(X2, bearingAngle - 30.0 - 80.0 + 90.0, endMark);
                float Y2p45 = RaceUtils.offsetY(Y2, bearingAngle - 30.0 - 80.0 + 90.0, endMark);
                canvas.drawLine(X2, Y2, X2m45, Y2m45, paint);
                canvas.drawLine(X2, Y2, X2p45, Y2p45, paint);
            }
        }
    }

    @Override
    public void onFinished() {
    }

    /**
     * Decodes the map and, whenever a side exceeds the max_map_texture_size preference (default
     * 16000) or decoding runs out of memory, doubles inSampleSize and retries. Example: a
     * 20000×12000 image is too wide at 1, decodes to 10000×6000 at 2 and is accepted. A null
     * decode returns null at once without touching the calibration.
     */
    private Bitmap loadMapBitmap(String mapPath) {
        System.gc();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int maxTextureSize = Integer.parseInt(sharedPrefs.getString("max_map_texture_size", Integer.toString(16000)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        int imageSampleSize = 1;
        boolean bitmapOK = false;
        Bitmap mapBitmap = null;

        while (!bitmapOK) {
            try {
                mapBitmap = BitmapFactory.decodeFile(mapPath, options);
                if (mapBitmap == null) {
                    return null;
                }
                if ((mapBitmap.getHeight() <= maxTextureSize) && (mapBitmap.getWidth() <= maxTextureSize)) {
                    bitmapOK = true;
                } else {
                    imageSampleSize = imageSampleSize * 2;
                    options.inSampleSize = imageSampleSize;
                }
            } catch (OutOfMemoryError e) {
                imageSampleSize = imageSampleSize * 2;
                options.inSampleSize = imageSampleSize;
            }
        }

        // The final factor goes into the calibration, where onCreate reads it through
        // getPixelScale for mapView.setBlank.
        calibration.setPixelScale(imageSampleSize);
        return mapBitmap;
    }
    
}
