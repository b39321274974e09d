/*
 * Runs one orienteering race as an Android foreground service: it loads a course, follows GPS
 * fixes and accelerometer events, decides when the runner has punched the next control, and
 * records the track and punches through a RaceResult recorder. onStartCommand does the one-time
 * setup while status is 0; if an ongoing race file exists, it restores that race and sends the
 * runner to a resume point first. onLocationChanged picks the target control for course types 1 to
 * 3, plays humming and shock sounds near or across wall segments, and then arms and fires
 * registerPunch. registerPunch updates points, events, track segments and the notification, then
 * either finishes the race or moves on to the head of checkpointsLeft. Pausing, stopping and
 * finishing all end in finishRace, which broadcasts the outcome, clears the active race preference
 * and stops the service. Live tracking mirrors positions and events to a Firebase Realtime
 * Database once a runner id exists.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.scanner.util.RaceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Other components reach the running service through the static instance rather than binding, so
 * all race state lives in these instance fields and is lost when the service is destroyed, apart
 * from what the recorder and preferences persist.
 */
public class RaceService extends Service implements LocationListener, SensorEventListener {

    private static RaceService instance = null;
    /**
     * Returns null before onCreate and after onDestroy, so every caller has to check for null
     * before calling race methods.
     */
    public static RaceService getInstance() {
        return instance;
    }

    // 0 = not started, 2 = running, 3 = stopped
    private int status = 0;

    private TextView timeView = null;
    private TextView pointsView = null;
    /**
     * Fix time in milliseconds (from Location.getTime) of the last fix that passed the one-second
     * throttle; registerPunch stamps punches with it, and getElapsedTime measures against it.
     */
    private long currentTime = 0;
    /**
     * Fix time of the last accepted punch; registerPunch drops any punch less than 3000 ms after
     * it.
     */
    private long lastNotifyTime = 0;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * The previous fix, updated on every fix even when throttled. Together with the current fix it
     * forms the movement segment that is tested against walls and against a primary control's
     * punch line; 0 means no fix yet.
     */
    private double prevLatitude = 0;
    private double prevLongitude = 0;
    private double altitude = 0;
    private int accuracy = 0;
    /**
     * Time of the last recorded track point. recordTrackPoint keeps points at least 1000 ms apart,
     * and onLocationChanged adds a point only after trackIntervalMs has passed.
     */
    private long lastTrackTime = 0;

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private LocationManager locationManager = null;

    /**
     * Unvisited controls in course order. After each non-finish punch its head becomes the target,
     * and forceFinishPunch treats its last element as the finish.
     */
    private Vector checkpointsLeft = new Vector();
    /**
     * Controls already punched, in punch order, each carrying the RunStatus set when it was
     * punched; index 0 is the start punch.
     */
    private Vector punchedPoints = new Vector();
    /**
     * PunchEntity events (punch, pause, resume, abort) kept so they can be replayed to live
     * tracking when it is switched on later.
     */
    private Vector raceEvents = new Vector();
    /**
     * Wall segments from course.getWalls(); once the first punch is made, being near one plays a
     * humming loop and crossing one plays a shock sound.
     */
    private Vector legs = new Vector();
    private String resultFileName;
    private String courseId = "";
    private String username = "";
    private String runnerId = "";

    /**
     * Current target. The codes "StartPoint", "ResumePoint" and "FinishPoint" change how punching,
     * scoring and track segments behave.
     */
    private ControlPoint nextControl = null;
    private SoundPool soundPool;
    private int punchSound;
    private int hummingSound;
    private int shockSound;
    private int finishSound;

    /**
     * Types 1, 2 and 3 let the runner take controls in any order, with the nearest one chosen.
     * Type 2 also scores points with a time limit, and type 3 holds the finish back until the
     * required controls are punched.
     */
    private int courseType = 0;
    /**
     * Minutes. Replaced by the course's limit for type 2 courses and used only by getScore.
     */
    private int timeLimitMinutes = 45;
    private int points = 0;

    /**
     * Stays true until the first punch. That punch starts the clock and creates the recorder; wall
     * checks and track recording also wait for it.
     */
    private boolean firstPunch = true;
    /**
     * True while a leg is in progress, meaning after a punch and before the next one; periodic
     * track points are recorded only then.
     */
    private boolean pendingTrack = false;
    private boolean disableAutostart = false;
    /**
     * Set once the runner comes within the punch radius of a non-primary control; only
     * registerPunch clears it, so leaving the radius does not disarm the punch.
     */
    private boolean punchArmed = false;
    private long armedTime = 0;
    private long startTime = 0;
    /**
     * Race time already run before a restore, in milliseconds; getElapsedTime adds the current
     * session to it.
     */
    private long elapsedBase = 0;
    private long trackIntervalMs = 3000;
    /**
     * Last stored position of a restored race; the resume control is placed there.
     */
    private LatLng resumePoint = null;
    private Course course;
    /**
     * SoundPool stream id of the looping humming sound; 0 means nothing is playing.
     */
    private int beepStreamId = 0;
    /**
     * Blocks repeated shock sounds until the runner is more than 7 m from every wall.
     */
    private boolean shockPlaying = false;
    private boolean olSupportActive = false;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Stays null until the first punch creates it, or until a stored race is restored in
     * onStartCommand.
     */
    private RaceResult recorder = null;
    private int raceMode = 1;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private Vibrator vibrator = null;
    private boolean vibrateEnabled = false;

    /**
     * When on, positions are written every liveIntervalMs and every race event is mirrored under
     * the course and runner id.
     */
    private boolean liveTracking = false;
    private long lastLiveEventTime = 0;
    private long liveIntervalMs = 5000;

    /**
     * Position in the shake sequence A, B, A, B, A; only the values 0, 1, 3, 5 and 7 are used.
     */
    private int gestureStep = 0;
    private int lastGesture = 0;
    /**
     * Sensor timestamps in nanoseconds: when the pose in lastGesture began, and when the
     * previously accepted gesture began.
     */
    private long gestureTime = 0;
    private int prevGesture = 0;
    private long prevGestureTime = 0;
    private int gestureA = 0;
    private int gestureB = 0;

    @Override
    public void onCreate() {
        // Published here so getInstance works as soon as the service exists, before onStartCommand
        // has loaded a course.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Each resource is released only if onStartCommand got far enough to create it, so a
        // service stopped early does not fail here.
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        // A nonzero stream id exists only after the humming loop was started, so the sound pool
        // has already been built.
        if (beepStreamId != 0) {
            soundPool.stop(beepStreamId);
            beepStreamId = 0;
        }
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The setup runs only once per service instance; later start commands skip straight to the
        // restore check and the broadcast.
        if(status == 0) {
            // The course id is read from the intent only while it is still empty. A missing or
            // empty id is reported, but setup continues with "".
            if (courseId.equals("")) {
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("courseid")) {
                            courseId = bundle.getString("courseid");
                            if (courseId.equals("")) {
                                RaceUtils.reportError(this, "RaceService", "initCourseId", "courseid empty");
                            }
                        } else {
                            RaceUtils.reportError(this, "RaceService", "initCourseId", "no courseid in bundle");
                        }
                    } else {
                        RaceUtils.reportError(this, "RaceService", "initCourseId", "bundle = null");
                    }
                } else {
                    RaceUtils.reportError(this, "RaceService", "initCourseId", "intent = null");
                }
            }

            // Without fine location permission the service asks to stop itself, though the rest of
            // this call still runs.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // A minimum time and distance of 0 deliver every GPS fix; onLocationChanged does
                // its own one-second throttling.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } else {
                this.stopSelf();
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                // Two streams let the looping humming sound play alongside one punch, shock or
                // finish sound.
                builder.setMaxStreams(2);
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC , 0);
            }
            // Sound loading finishes in the background; the returned ids are what play() uses
            // later.
            punchSound = soundPool.load(this, R.raw.punchbeep, 1);
            finishSound = soundPool.load(this, R.raw.longbeep, 1);
            hummingSound = soundPool.load(this, R.raw.humming, 1);
            shockSound = soundPool.load(this, R.raw.electricshock, 1);

            boolean success = true;
            try {
                course = new Course(courseId);
                if (!course.load(this)) {
                    RaceUtils.reportError(this, "RaceService", "openCourse, loadCourse failed", courseId);
                }
                // The course's race type decides how controls are chosen and whether points are
                // scored.
                courseType = course.getRaceType();
                if(courseType == 2) {
                    timeLimitMinutes = course.getRaceTimeLimit();
                    long msLeft = timeLimitMinutes * 60000L - 1L;
                    if (msLeft < 0) {
                        msLeft = msLeft - 60000;
                    }
                    int minutesLeft = (int) (msLeft / 60000);
                    if (minutesLeft > 60) {
                        int mod = minutesLeft / 10;
                    } else if (minutesLeft > 5) {
                        int mod = minutesLeft / 5;
                    }
                }
                // Controls and walls come straight from the course; a restored race replaces the
                // control list below.
                checkpointsLeft = course.getWaypoints();
                legs = course.getWalls();
            } catch (Exception e) {
                String error = e.getMessage();
                success = false;
            }

            if (success == true) {
                // Status 2 means running; onLocationChanged evaluates punches only in this state.
                status = 2;
                if(checkpointsLeft.isEmpty()) {
                    RaceUtils.reportError(this, "RaceService", "checkpointsLeft is empty", courseId);
                    // The placeholder sits at 0,0, and onLocationChanged skips controls with zero
                    // coordinates, so it can never be punched automatically.
                    nextControl = new ControlPoint("Error", "Error", 0, 0);
                } else  {
                    // The first waypoint becomes the target. While its code is "StartPoint",
                    // nearest-control selection is skipped.
                    nextControl = (ControlPoint) checkpointsLeft.get(0);
                }
            } else {
                RaceUtils.reportError(this, "RaceService", "onStartCommand failed openCourse", courseId);
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // This channel id has to match the one passed to the builder below, or the
                // notification has no channel on Android O and later.
                String NOTIFICATION_CHANNEL_ID = "se.branefen.gpsorienteering";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "GpsOrienteeringService", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Intent notificationIntent = new Intent(this, RaceService.class);

            notificationBuilder = new NotificationCompat.Builder(this, "se.branefen.gpsorienteering");
            notificationBuilder.setSmallIcon(R.drawable.notification_silhouette);
            notificationBuilder.setContentTitle(course.getRouteName());
            notificationBuilder.setContentText(getString(R.string.notificationTextDefault));
            // Ongoing plus alert-once lets registerPunch rewrite the text on every punch without a
            // new sound or popup.
            notificationBuilder.setOngoing(true);
            notificationBuilder.setOnlyAlertOnce(true);

            Notification notification = notificationBuilder.build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Id 154 is reused by notify in registerPunch, so punches update this same
                // foreground notification.
                this.startForeground(154, notification);
            }

            Date currentTime = new Date();
            SimpleDateFormat tempSDF = new SimpleDateFormat("yyMMdd HHmm");
            // A provisional name; the first punch replaces it with one that includes the runner
            // id, and a restore takes the stored name.
            resultFileName = course.getRouteName() + " " + tempSDF.format(currentTime) + ".gpx";

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Accelerometer events at SENSOR_DELAY_UI rate feed the shake-gesture punch in
            // onSensorChanged.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Any earlier lock is released first so two locks are not held at once.
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RaceService:GpsOrientering");
            // The lock is held with no timeout and released only in onDestroy, which keeps fixes
            // arriving with the screen off.
            wakeLock.acquire();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            disableAutostart = prefs.getBoolean("disable_autostart", false);
            username = prefs.getString("username", "");
            olSupportActive = prefs.getBoolean("ol_support_active", false);
            // setLiveTracking also writes the value back to preferences. At this point there are
            // no events and no runner id yet, so it sends nothing.
            setLiveTracking(prefs.getBoolean("live_tracking_active", false));

            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            boolean vibrateOnPunch = prefs.getBoolean("vibrate", false);
            // Vibration on punch needs both the preference and a device that has a vibrator.
            if (vibrator != null && vibrator.hasVibrator() && vibrateOnPunch) {
                vibrateEnabled = true;
            } else {
                vibrateEnabled = false;
            }
        }

        // Only a service that holds no race yet (after a pause, or after the race's process
        // ended) restores: when an ongoing race file exists, punches, remaining controls, elapsed
        // time and points are taken from it and the event list is rebuilt.
        if(recorder == null && RaceUtils.raceFileExists(this, courseId)) {
            // The fields below are overwritten from the stored race, replacing the course-derived
            // control list loaded above.
            recorder = new RaceResult();
            recorder.loadCourse(this, course);
            resultFileName = recorder.getFileName();
            runnerId = recorder.getResultId();
            olSupportActive = recorder.isSupported();
            checkpointsLeft = recorder.getExtraControls();
            punchedPoints = recorder.getControls();
            // The time already run is kept so getElapsedTime continues from where the stored race
            // stopped.
            elapsedBase = recorder.getTotalTime();
            resumePoint = recorder.getLastPosition();
            points = recorder.getAdjustedPunchCount();

            // Events are rebuilt from the track segments. For example, segments [normal, paused,
            // normal] with punches [start, c1, c2] give: start at the first point of segment 1, c1
            // at its last point, a pause at the end of segment 2, a resume at the start of segment
            // 3, and c2 at its last point.
            raceEvents = new Vector();
            boolean arriving = false;
            int cpIdx = 0;
            for (Iterator<ItemCollection> iterator = (Iterator<ItemCollection>) recorder.getSegments().iterator(); iterator.hasNext(); ) {
                ItemCollection segment = iterator.next();
                // Needs at least one punched control, because the first segment always takes the
                // start punch from index 0.
                if (cpIdx == 0) {
                    // register start time stamp
                    ControlPoint point = (ControlPoint) punchedPoints.elementAt(cpIdx);
                    PunchEntity event = new PunchEntity(((TrackPoint) segment.items.firstElement()).time, point.code, point.name, point.isManualPunch(), point.isForcedPunch());
                    raceEvents.add(event);
                    cpIdx++;
                }
                if (arriving) {
                    // register resume time stamp
                    PunchEntity event = new PunchEntity("resume", ((TrackPoint) segment.items.firstElement()).time);
                    raceEvents.add(event);
                    arriving = false;
                }
                if (segment.paused) {
                    // register pause time stamp
                    PunchEntity event = new PunchEntity("pause", ((TrackPoint) segment.items.lastElement()).time);
                    raceEvents.add(event);
                    arriving = true;
                } else if (punchedPoints.size() > cpIdx){
                    // register punch
                    ControlPoint point = (ControlPoint) punchedPoints.elementAt(cpIdx);
                    PunchEntity event = new PunchEntity(((TrackPoint) segment.items.lastElement()).time, point.code, point.name, point.isManualPunch(), point.isForcedPunch());
                    raceEvents.add(event);
                    cpIdx++;
                }
            }
            // The runner id comes from the stored race, so the rebuilt history can be replayed at
            // once.
            if (liveTracking) {
                for (Iterator<PunchEntity> iterator = (Iterator<PunchEntity>) raceEvents.iterator(); iterator.hasNext(); ) {
                    sendLiveEvent(iterator.next());
                }
            }
            // set up resume control
            if (resumePoint != null) {
                // The runner has to punch this point at the last stored position before the race
                // continues; its "ResumePoint" code skips nearest-control selection and scoring.
                nextControl = new ControlPoint(getString(R.string.resume_point), "ResumePoint", resumePoint.latitude, resumePoint.longitude);
            } else {
                // no position found, discard result and start over
                recorder = null;
                resultFileName = "";
                runnerId = "";
                olSupportActive = false;
                checkpointsLeft = new Vector();
                punchedPoints = new Vector();
                elapsedBase = 0;
                points = 0;

                // The stored file is deleted so the next start command does not try to restore it
                // again; with the recorder null, the first punch starts a new result.
                String path = courseId;
                File logDir = new File(getFilesDir() + "/gpsorienteering/ongoing_races/" + path );
                String resultName = RaceUtils.findRaceFile(this, path);
                File fileFile = new File(logDir, resultName);
                fileFile.delete();
            }
        }
        // Sent on every start command so listeners re-read the current target.
        Intent intent2 = new Intent("se.branefen.gpsorientering.raceservice");
        intent2.putExtra("event", "NEXT_CONTROL_POINT");
        sendBroadcast(intent2);
        // START_STICKY has the system recreate the service with a null intent, which the course id
        // check above reports.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {

        double locLatitude = location.getLatitude();
        double locLongitude = location.getLongitude();
        int acc = (int) location.getAccuracy();
        long trackTime = location.getTime();
        double alt = location.getAltitude();

        // The punch radius is read from preferences on every fix as a numeric string, defaulting
        // to 15.
        int punchDistance = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("normal_punch_distance", Integer.toString(15)));
        // The radius is at least the fix accuracy and at most 25 m. For example, a setting of 15
        // with accuracy 20 gives 20, accuracy 40 gives 25, and a setting of 30 with accuracy 5
        // gives 25.
        punchDistance = Math.max(punchDistance, acc);
        punchDistance = Math.min(25, punchDistance);

        // Any-order courses re-pick the target on each fix, but not while the runner still has to
        // punch the start or a resume point.
        if( (courseType == 1 || courseType == 2 || courseType == 3) && ((!nextControl.code.equals("StartPoint")) && (!nextControl.code.equals("ResumePoint")))) {
            ControlPoint thisControl = null;
            if (checkpointsLeft.size() == 1) {
                // last point
                thisControl = (ControlPoint) checkpointsLeft.get(0);
            } else {
                // The last control, the finish, is left out of the nearest search. For type 3 it
                // is included once getLastPunchIndex reaches the required count; for example, with
                // 4 required controls, 5 punches (start plus 4) give index 4 and the finish
                // becomes eligible.
                int loopCount = checkpointsLeft.size();
                loopCount = loopCount - 1;
                if( courseType == 3 ) {
                    // Includes finish point, prevent from being selected early
                    if (getLastPunchIndex() >= course.getRequiredControls() ) {
                        loopCount = loopCount + 1;
                    }
                }
                // A sentinel distance larger than any real one, so the first candidate always
                // wins.
                int minDistance = 100000000;
                for (int i = 0; i < loopCount; i++) {
                    ControlPoint cp = (ControlPoint) checkpointsLeft.get(i);
                    double lat2 = cp.latitude;
                    double lng2 = cp.longitude;
                    // A fix at zero coordinates yields no candidate, and the current target is
                    // kept.
                    if (locLatitude != 0 && locLongitude != 0) {
                        float[] results = new float[2];
                        Location.distanceBetween(locLatitude, locLongitude, lat2, lng2, results);
                        int distance = (int) results[0];
                        if (distance < minDistance) {
                            minDistance = distance;
                            thisControl = cp;
                        }
                    }
                }
            }
            if (thisControl != null) {
                if (nextControl.name != thisControl.name) {
                    nextControl = thisControl;
                }
            }
        }

        // Walls only matter once the race has started with the first punch.
        if(legs.size() > 0 && !firstPunch) {
            float nearestLeg = 1000000;
            LatLng legEndPoint;
            double deltaX;
            double deltaY;
            for (Iterator<CoordinatePair> iterator = (Iterator<CoordinatePair>) legs.iterator(); iterator.hasNext(); ) {
                CoordinatePair coordinatePair = iterator.next();

                LatLng legPoint1 = coordinatePair.getFirst();
                LatLng legPoint2 = coordinatePair.getSecond();
                // A zero-length wall is treated as a single point, which avoids dividing by zero
                // below.
                if(legPoint1.longitude == legPoint2.longitude && legPoint1.latitude == legPoint2.latitude) {
                    legEndPoint = legPoint1;
                }
                else {
                    deltaX = legPoint1.longitude - legPoint2.longitude;
                    deltaY = legPoint1.latitude - legPoint2.latitude;
                    // Projects the position onto the wall in raw degree space and clamps t to 0..1
                    // to get the closest point on the segment. For example, a wall from (0,0) to
                    // (0,2) and a position at (1,1) give t = 2/4 = 0.5 and the point (0,1), whose
                    // distance is then measured in meters.
                    double t = ((legPoint2.latitude - legPoint1.latitude) * (locLatitude - legPoint1.latitude) + (legPoint2.longitude - legPoint1.longitude) * (locLongitude - legPoint1.longitude)) / (deltaX * deltaX + deltaY * deltaY);
                    if(t < 0) {
                        t = 0;
                    }
                    else if(t > 1) {
                        t = 1;
                    }
                    legEndPoint = new LatLng(legPoint1.latitude + t * (legPoint2.latitude - legPoint1.latitude), legPoint1.longitude + t * (legPoint2.longitude - legPoint1.longitude));
                }
                float[] distance = new float[2];
                Location.distanceBetween(locLatitude, locLongitude, legEndPoint.latitude, legEndPoint.longitude, distance);
                if (distance[0] < nearestLeg) {
                    nearestLeg = distance[0];
                }
            }
            // Within 30 m the humming volume falls linearly from full at 0 m to silent at 30 m,
            // scaled by the media volume. For example, 12 m with media volume 10 of 15 gives 0.6 ×
            // 0.667 ≈ 0.4.
            if(nearestLeg < 30.0f) {
                int maxVolume = 30;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float legVolume = ((float) maxVolume - nearestLeg) / (float) maxVolume * (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if(beepStreamId == 0) {
                    // Loop -1 repeats the sound until it is stopped; the stream id is kept so
                    // later fixes only change its volume.
                    beepStreamId = soundPool.play(hummingSound, legVolume, legVolume, 1, -1, 1.0f);
                }
                else {
                    soundPool.setVolume(beepStreamId, legVolume, legVolume);
                }
            } else {
                if (beepStreamId != 0) {
                    soundPool.stop(beepStreamId);
                    beepStreamId = 0;
                }
            }

            // The shock is re-armed only after the runner is more than 7 m from the nearest wall.
            if(nearestLeg > 7) {
                shockPlaying = false;
            }

            boolean hitLeg = false;
            for (Iterator<CoordinatePair> iterator = (Iterator<CoordinatePair>) legs.iterator(); iterator.hasNext(); ) {
                CoordinatePair coordinatePair = iterator.next();
                // Tests whether the move from the previous fix to this one crosses a wall; x is
                // longitude and y is latitude.
                if(segmentsIntersect(coordinatePair.getFirst().longitude, coordinatePair.getFirst().latitude, coordinatePair.getSecond().longitude, coordinatePair.getSecond().latitude, locLongitude, locLatitude, prevLongitude, prevLatitude)) {
                    hitLeg = true;
                }
            }
            if(hitLeg && shockPlaying == false) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float shockVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(shockSound, shockVolume, shockVolume, 1, 0, 1.0f);
                shockPlaying = true;
            }
        }

        if (status == 2) {
            double lat2 = nextControl.latitude;
            double lng2 = nextControl.longitude;
            // Controls or fixes with a zero coordinate are treated as missing, so no distance or
            // punch is computed for them.
            if (lat2 != 0 && lng2 != 0) {
                if (locLatitude != 0) {
                    if(locLongitude != 0) {
                        try {
                            float[] distance = new float[2];
                            Location.distanceBetween(locLatitude, locLongitude, lat2, lng2, distance);
                            int distanceToControl = (int) distance[0];

                            // Fixes under a second after the last accepted one neither move the
                            // stored position nor count toward a punch.
                            if(trackTime - currentTime < 1000) {
                                // Position and punch updates are skipped within 1 second of the last one
                            } else {
                                currentTime = trackTime;
                                latitude = locLatitude;
                                longitude = locLongitude;
                                accuracy = acc;
                                altitude = alt;

                                // While a leg is running, a track point is stored every
                                // trackIntervalMs, 3 s by default.
                                if(pendingTrack == true) {
                                    if(trackTime - lastTrackTime >= trackIntervalMs) {
                                        recordTrackPoint(trackTime, locLatitude, locLongitude, acc, alt);
                                    }
                                }

                                if(nextControl.isPrimary()) {
                                    // Primary controls are punched by crossing a line through the control
                                    if(prevLatitude != 0 && prevLongitude != 0) {
                                        // The control's distance field serves as a bearing in
                                        // degrees. Each offset is 25 m converted to degrees; for
                                        // example, a bearing of 0 gives offsetLat 0 and offsetLng
                                        // ≈ 0.000225°/cos(lat), an east-west line of about 50 m
                                        // centered on the control.
                                        double bearingLat = nextControl.distance * (Math.PI / 180);
                                        double offsetLat = Math.asin(25 / 6378137.0) / (Math.PI / 180) * Math.sin(bearingLat);

                                        double latRad = lat2 * (Math.PI / 180);

                                        double bearingLng = nextControl.distance * (Math.PI / 180);
                                        double offsetLng = Math.asin(25 / (Math.cos(latRad) * 6378137.0)) / (Math.PI / 180) * Math.cos(bearingLng);

                                        // The punch fires when the move from the previous fix to
                                        // this one crosses that line.
                                        if(segmentsIntersect(lng2 + offsetLng, lat2 + offsetLat, lng2 - offsetLng, lat2 - offsetLat, locLongitude, locLatitude, prevLongitude, prevLatitude) == true) {
                                            registerPunch(false, false);
                                        }
                                    }
                                } else {
                                    if(distanceToControl <= punchDistance && punchArmed == false) {
                                        // Arm the punch timer within punchDistance; the first punch also needs autostart enabled and accuracy <= 15
                                        if(!(firstPunch == true && (disableAutostart || acc > 15))) {
                                            punchArmed = true;
                                            armedTime = trackTime;
                                        }
                                    }
                                    // For example, with a radius of 20, arming at 8 m punches
                                    // after 3 s and arming at 15 m punches after 5 s, both counted
                                    // from armedTime; stepping within 5 m punches immediately.
                                    if(punchArmed == true) {
                                        if(distanceToControl <= 5) {
                                            // Punch at once within 5 meters
                                            registerPunch(false, false);
                                        } else if(distanceToControl <= 10) {
                                            // Wait for 3 seconds at 5-10 m (but 5 seconds inside punchDistance)
                                            if(trackTime - armedTime >= 3000) {
                                                registerPunch(false, false);
                                            }
                                        } else {
                                            // Wait for 5 seconds
                                            if(trackTime - armedTime >= 5000) {
                                                registerPunch(false, false);
                                            }
                                        }
                                    }
                                }
                            }
                            // Live positions go out at most every liveIntervalMs, and only once a
                            // runner id exists from the first punch or a restore; this check is
                            // outside the one-second throttle.
                            if(liveTracking && !runnerId.equals("")) {
                                if(trackTime - lastLiveEventTime >= liveIntervalMs) {
                                    Map map = new HashMap();
                                    map.put("time", trackTime);
                                    map.put("lat", locLatitude);
                                    map.put("lon", locLongitude);
                                    // Each write replaces the runner's single "position" node, so
                                    // only the latest position is kept.
                                    DatabaseReference firebaseRef = FirebaseDatabase.getInstance("https://race-tracking.example/").getReference();
                                    firebaseRef.child("live_tracking").child(courseId).child(runnerId).child("position").setValue(map);
                                    lastLiveEventTime = trackTime;
                                }
                            }
                        } catch (NumberFormatException e) {
                            timeView.setText("-");
                            pointsView.setText("-");
                        }
                    }
                }
            }
        }
        // The previous position is updated on every fix, throttled or not, so crossing tests
        // always use the two latest fixes.
        prevLatitude = locLatitude;
        prevLongitude = locLongitude;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Entry point for user-triggered punches; it always counts as manual, which a type 2 course
     * penalizes.
     */
    public void punch(boolean forced) {
        registerPunch(true, forced);
    }

    private void registerPunch(boolean manual, boolean forced) {
        // A punch within 3000 ms of the previous one (by fix time) is dropped, manual and gesture
        // punches included.
        if(currentTime - lastNotifyTime >= 3000) {
            lastNotifyTime = currentTime;

            // The notification shows the punched control's name, plus its description when it has
            // one.
            String notificationText = getString(R.string.last_punch) + ": " + nextControl.name;
            if(!nextControl.description.equals("")) {
                notificationText = notificationText + " - " + nextControl.description;
            }

            // Score courses (type 2) add the control's number as points, and a manual punch
            // subtracts the course's manual penalty. Resume points score nothing.
            if (courseType == 2 && !nextControl.code.equals("ResumePoint")) {
                // For example, a control numbered 30 with a manual penalty of 10 adds 20 points
                // when punched manually.
                notificationText = notificationText + " (" + Integer.toString(nextControl.number) + "p)";
                points = points + nextControl.number;
                if (manual == true) {
                    points = points - course.getPenaltyManual();
                }
            }
            notificationBuilder.setContentText(notificationText);
            notificationManager.notify(154, notificationBuilder.build());

            if(firstPunch) {
                firstPunch = false;
                // The race clock starts at the fix time of the first punch; getElapsedTime counts
                // from here.
                startTime = currentTime;

                if(recorder == null) {
                    runnerId = RaceUtils.generateId();
                    File extDir = getFilesDir();
                    // A recorder is created only if the files directory is writable and the result
                    // directory exists or can be made; a restored race keeps its recorder.
                    if(extDir.canWrite()) {
                        File logDir = new File(extDir + "/gpsorienteering/result");
                        boolean logDirExists = logDir.exists();
                        if(!logDirExists) {
                            logDirExists = logDir.mkdirs();
                        }
                        if(logDirExists) {
                            Date currentTime = new Date();
                            SimpleDateFormat tempSDF = new SimpleDateFormat("yyMMdd HHmm");
                            // The final file name adds the runner id to the route name and the
                            // minute-resolution timestamp.
                            resultFileName = course.getRouteName() + " " + tempSDF.format(currentTime) + " " + runnerId + ".gpx";

                            recorder = new RaceResult();
                            recorder.initialize(this, resultFileName, course, currentTime, runnerId, username, olSupportActive);
                            // The recorder receives this service's own control vectors, which
                            // later punches keep changing.
                            recorder.setControls(punchedPoints, checkpointsLeft);
                        }
                    }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = prefs.edit();
                // Marks the race as active; finishRace clears it again.
                e.putString("active_race", courseId);
                e.commit();

                if(liveTracking) {
                    // Now that a runner id exists, the runner is registered with live tracking.
                    updateLiveTracking(true);
                }
            }
            PunchEntity event;
            if(nextControl.code.equals("ResumePoint")) {
                // Create dummy punch for the resume entry
                event = new PunchEntity("resume", currentTime + 1000);
                raceEvents.add(event);
            } else {
                event = new PunchEntity(currentTime, nextControl.code, nextControl.name, manual, forced);
                raceEvents.add(event);
            }
            if(liveTracking) {
                sendLiveEvent(event);
            }

            // Arming and gesture progress are cleared so the next control needs a fresh approach
            // or a full new gesture sequence.
            punchArmed = false;
            gestureA = 0;
            gestureB = 0;
            gestureStep = 0;
            prevGesture = 0;

            if(!nextControl.code.equals("ResumePoint")) {
                // Link result to the punched control
                nextControl.status = new RunStatus(currentTime, manual, forced);
                punchedPoints.add(nextControl);
                // Remove from "not visited" points
                checkpointsLeft.remove(nextControl);
            }

            // pendingTrack is false before the first punch, so this closing point only ends a leg
            // already in progress. State is saved after the punched control moves to
            // punchedPoints.
            if (pendingTrack == true) {
                recordTrackPoint(currentTime, latitude, longitude, accuracy, altitude);
                recorder.updateState(manual, forced, punchedPoints, checkpointsLeft);
                pendingTrack = false;
            }

            // Loop 3 plays the finish sound four times in total.
            if(nextControl.code.equals("FinishPoint")) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float finishVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(finishSound, finishVolume, finishVolume, 1, 3, 1.0f);

                // The result is submitted with finished = false before finishRace broadcasts
                // RACE_OK with the file name.
                saveAndUpload(false);
                finishRace(1, true);
            } else {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(punchSound, vol, vol, 1, 0, 1.0f);

                // A new leg begins: periodic track points resume, the recorder opens a new
                // segment, and the punch location becomes its first point.
                pendingTrack = true;
                recorder.resetSegment();
                if(nextControl.code.equals("ResumePoint") && forced) {
                    // A forced resume is flagged so the stored result shows the runner was not at
                    // the resume point.
                    recorder.setForcedResume();
                }

                if(!nextControl.code.equals("StartPoint")) {
                    // Add 1 second to avoid resume time = last trackpoint time
                    currentTime = currentTime + 1000;
                }
                recordTrackPoint(currentTime, latitude, longitude, accuracy, altitude);

                // Listeners are told a new target is coming; the target itself is switched just
                // after the broadcast.
                Intent intent2 = new Intent("se.branefen.gpsorientering.raceservice");
                intent2.putExtra("event", "NEXT_CONTROL_POINT");
                sendBroadcast(intent2);

                // The head of the remaining controls becomes the target; any-order courses re-pick
                // the nearest on the next fix.
                nextControl = (ControlPoint) checkpointsLeft.get(0);
            }
            if(vibrateEnabled) {
                // The pattern waits 300 ms, vibrates 500 ms, pauses 500 ms and vibrates 500 ms; -1
                // means no repeat.
                long[] pattern = {300, 500, 500, 500};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Hands the final control lists and the finished flag to the recorder for submission, then
     * flags in preferences that user registration should be checked.
     */
    private void saveAndUpload(boolean finished) {
        recorder.submitResult(this, courseId, finished, punchedPoints, checkpointsLeft);
        ResultCache resultCache = new ResultCache(this, resultFileName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("check_user_registered", true);
        e.commit();
    }

    /**
     * Persists the current control lists through the recorder without adding a track point.
     */
    private void saveResults(boolean manual, boolean forced) {
        recorder.updateState(manual, forced, punchedPoints, checkpointsLeft);
    }

    /**
     * Events are keyed by their rowId under the runner's "events" node. Punches store their type,
     * codes and flags; pause, resume and abort store only the type.
     */
    private void sendLiveEvent(PunchEntity event) {
        if(!courseId.equals("") && !runnerId.equals("")) {
            String eventId = Long.toString(event.rowId);
            DatabaseReference firebaseRef = FirebaseDatabase.getInstance("https://race-tracking.example/").getReference();
            if(event.type.equals("punch")) {
                Map map = new HashMap();
                map.put("eventtype", event.type);
                map.put("cptype", event.code);
                map.put("cpname", event.subcode);
                map.put("manual", event.manual);
                map.put("forced", event.forced);
                firebaseRef.child("live_tracking").child(courseId).child(runnerId).child("events").child(eventId).setValue(map);
            } else {
                firebaseRef.child("live_tracking").child(courseId).child(runnerId).child("events").child(eventId).child("eventtype").setValue(event.type);
            }
        }
    }

    /**
     * Switching on replays every event recorded so far, but only when a runner id exists.
     * Switching off removes the runner's live entries. The choice is saved to preferences in both
     * cases.
     */
    public void setLiveTracking(boolean enabled) {
        if(enabled) {
            liveTracking = true;
            if(!raceEvents.isEmpty() && !runnerId.equals("")) {
                updateLiveTracking(true);
                for (Iterator<PunchEntity> iterator = (Iterator<PunchEntity>) raceEvents.iterator(); iterator.hasNext(); ) {
                    PunchEntity event = iterator.next();
                    sendLiveEvent(event);
                }
            }
        } else {
            liveTracking = false;
            updateLiveTracking(false);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("live_tracking_active", liveTracking);
        e.commit();
    }

    /**
     * Adding writes the username to the course's runner list and to the runner node. Removal
     * clears the list entry and the position but leaves the events.
     */
    private void updateLiveTracking(boolean add) {
        DatabaseReference firebaseRef = FirebaseDatabase.getInstance("https://race-tracking.example/").getReference();
        if(!courseId.equals("") && !runnerId.equals("")) {
            if (add) {
                firebaseRef.child("live_tracking").child(courseId).child("runners").child(runnerId).setValue(username);
                firebaseRef.child("live_tracking").child(courseId).child(runnerId).child("name").setValue(username);
            } else {
                firebaseRef.child("live_tracking").child(courseId).child("runners").child(runnerId).setValue(null);
                firebaseRef.child("live_tracking").child(courseId).child(runnerId).child("position").setValue(null);
            }
        }
    }

    /**
     * Uses the last accepted position rather than the newest fix, and returns true within 50 m.
     * Zero coordinates on either side give false.
     */
    public boolean isNearPoint(ControlPoint controlPoint) {
        boolean nearFinish = false;

        double distanceLat = controlPoint.latitude;
        double distanceLng = controlPoint.longitude;
        try {
            double myLatitude = latitude;
            double myLongitude = longitude;
            if (distanceLat == 0 || distanceLng == 0) {
                // NOP - no positions
            } else if (myLatitude != 0){
                if(myLongitude != 0) {
                    float[] distance = new float[2];
                    Location.distanceBetween(myLatitude, myLongitude, distanceLat, distanceLng, distance);
                    int iDistance = (int) distance[0];
                    if (iDistance < 50) {
                        // Within 50 m of the point
                        nearFinish = true;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // NOP - no positions yet
        }
        return nearFinish;
    }

    /**
     * The finish is the course's last waypoint. The result is true when the last accepted position
     * is within 50 m of it and the given location is at least as close to the finish as to the
     * current target.
     */
    public boolean isNearFinish(Location location) {
        boolean nearFinish = false;
        ControlPoint finishPoint = (ControlPoint) course.getWaypoints().lastElement();

        if(isNearPoint(finishPoint)) {
            float[] results = new float[1];

            Location.distanceBetween(location.getLatitude(), location.getLongitude(), finishPoint.latitude, finishPoint.longitude, results);
            float finishDistance = results[0];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), nextControl.latitude, nextControl.longitude, results);

            if (finishDistance <= results[0]) {
                nearFinish = true;
            }
        }
        return nearFinish;
    }

    public Vector getCheckpointsLeft() {
        return checkpointsLeft;
    }

    public ControlPoint getNextControl() {
        return nextControl;
    }

    /**
     * Returns 0 both with no punch and with only the start punch, so the two cases look the same
     * to callers.
     */
    public int getLastPunchIndex() {
        int lastPunchIndex = punchedPoints.size() - 1;
        if(lastPunchIndex < 0) {
            lastPunchIndex = 0;
        }
        return lastPunchIndex;
    }

    /**
     * For example, a restored race with 600000 ms already run, started at T and now at T + 120000,
     * gives 720000 ms. Before the first punch startTime is 0 and only elapsedBase is returned.
     */
    public long getElapsedTime() {
        long thisTime = elapsedBase;
        if (startTime > 0) {
            thisTime = thisTime + (currentTime - startTime);
        }
        return thisTime;
    }

    public String getCourseId() {
        return courseId;
    }

    /**
     * Only type 2 courses are penalized, and each started minute over the limit costs the course's
     * per-minute penalty. For example, with a 45-minute limit, 2850000 ms elapsed gives 2850 s >
     * 2700 s, overtime 47, extra minutes 3, and a penalty of 6 at 2 points per minute.
     */
    public int getScore() {
        long totalTime = getElapsedTime();
        int finalScore = points;
        if (courseType == 2) {
            final int timeLimitMs = timeLimitMinutes * 60;
            if ((totalTime / 1000) > timeLimitMs) {
                final long overtime = totalTime / 60000;
                final int extraMinutes = (int) (overtime - timeLimitMinutes + 1);
                final int penaltyPoints = course.getPenaltyTimeLimit() * extraMinutes;
                finalScore = points - penaltyPoints;
            } else {
                finalScore = points;
            }
        }
        return finalScore;
    }

    /**
     * Walks both segments as unit-direction rays and solves P1 + u1·dir1 = P3 + u2·dir2, where u1
     * and u2 are distances along each segment. Strict bounds mean that touching an endpoint does
     * not count.
     */
    private boolean segmentsIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

        double a1 = y2 - y1;
        double a2 = x2 - x1;
        double angle1 = Math.atan2(a1, a2);
        double s1 = Math.sin(angle1);
        double c1 = Math.cos(angle1);

        // Compute sin and cos from P3 to P4
        double b1 = y4 - y3;
        double b2 = x4 - x3;
        double angle2 = Math.atan2(b1, b2);
        double s2 = Math.sin(angle2);
        double c2 = Math.cos(angle2);

        // Compute length of either line
        double len1 = Math.sqrt(a1 * a1 + a2 * a2);
        double len2 = Math.sqrt(b1 * b1 + b2 * b2);

        // If both segments have the same angle the denominator is zero
        if (angle1 == angle2) {
            return false;
        }

        // Compute position of intersection point
        double d1 = x3 - x1;
        double d2 = y3 - y1;

        double u2 = (s1 * d1 - c1 * d2) / (s2 * c1 - s1 * c2);
        double u1;
        // When segment 1 is nearly horizontal its sine is tiny, so u1 is taken from the x equation
        // instead. For example, (0,0)-(2,0) against (1,-1)-(1,1) gives u2 = 1 and u1 = 1, both
        // inside lengths of 2, so the segments cross at (1,0).
        if (Math.abs(s1) < 0.0001) {
            u1 = (d1 + c2 * u2) / c1;
        } else {
            u1 = (d2 + s2 * u2) / s1;
        }

        // The intersection point must lie within both segments
        if (u1 > 0 && u2 > 0 && u1 < len1 && u2 < len2) {
            return true;
        }

        return false;
    }

    public void recordTrackPoint(long trackTime, double locLatitude, double locLongitude, int acc, double altitude) {
        // Points closer than 1000 ms to the previous one are dropped; the recorder has to exist
        // before this is called.
        if (trackTime - lastTrackTime >= 1000) {
            TrackPoint point = new TrackPoint(trackTime, locLatitude, locLongitude, acc, altitude);
            recorder.addTrackPoint(point);
            lastTrackTime = trackTime;
        }
    }

    /**
     * Only stores the mode for getRaceMode; it defaults to 1.
     */
    public void setRaceMode(int mode) {
        raceMode = mode;
    }

    public int getRaceMode() {
        return raceMode;
    }

    /**
     * The pause is stamped with the last recorded track point's time. Nothing here deletes the
     * ongoing race file, so the next onStartCommand can restore the race from it.
     */
    public void pauseRace() {
        // Ends the current track segment and registers a pause event
        if (recorder != null) {
            recorder.finishSegment();
            PunchEntity event = new PunchEntity("pause", lastTrackTime);
            raceEvents.add(event);
            if(liveTracking) {
                sendLiveEvent(event);
            }
            finishRace(2, false);
        }
    }

    /**
     * An abort event is recorded only when live tracking is on. A finished stop saves and submits
     * the result, skipping the state save while a resume point is still pending; an unfinished
     * stop deletes the result file.
     */
    public void stopRace(boolean finished) {
        if (liveTracking) {
            PunchEntity event = new PunchEntity("abort", currentTime);
            raceEvents.add(event);
            sendLiveEvent(event);
        }
        if(finished) {
            if (!nextControl.code.equals("ResumePoint")) {
                saveResults(false, false);
            }
            saveAndUpload(true);
        } else {
            if (recorder != null) {
                recorder.deleteResultFile();
            }
        }
        finishRace(3, finished);
    }

    // event: 1 = finished, 2 = paused, 3 = stopped
    private void finishRace(int event, boolean deleteNotifications) {
        status = 3;

        Intent intent2 = new Intent("se.branefen.gpsorientering.raceservice");
        String activeRaceId = "";

        if (event == 1) {
            intent2.putExtra("event", "RACE_OK");
            intent2.putExtra("resultfile", resultFileName);
            activeRaceId = courseId;
        } else if(event == 2) {
            intent2.putExtra("event", "RACE_PAUSED");
        } else {
            if (deleteNotifications) {
                intent2.putExtra("event", "RACE_OK");
                intent2.putExtra("resultfile", resultFileName);
            } else {
                intent2.putExtra("event", "RACE_CANCELED");
            }
        }
        sendBroadcast(intent2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("refresh_fragment_results", true);
        e.putString("active_race", "");
        e.putString("last_completed_race", activeRaceId);
        e.commit();

       // The runner is removed from live tracking, but the live-tracking preference is left as it
       // was for the next race.
       if(liveTracking) {
            liveTracking = false;
            updateLiveTracking(false);
        }
        this.stopSelf();
    }

    /**
     * The 3 s throttle in registerPunch still applies to this manual punch.
     */
    public void forceFinishPunch() {
        // Force a punch on the last remaining control
        if (!checkpointsLeft.isEmpty()) {
            // The last remaining control is targeted regardless of distance; because the punch is
            // manual, a type 2 course subtracts the manual penalty.
            nextControl = (ControlPoint) checkpointsLeft.lastElement();
            registerPunch(true, false);
        }
    }

    /**
     * The flag reaches a new recorder through initialize at the first punch, or an existing
     * recorder through markSupported.
     */
    public void enableOlSupport() {
        olSupportActive = true;
        if (recorder != null) {
            recorder.markSupported();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int threshold = 8;
            boolean posX = false;
            boolean posY = false;
            boolean posZ = false;
            int currentGesture = 0;

            if(Math.abs(event.values[0]) > threshold) {
                posX = true;
            }
            if(Math.abs(event.values[1]) > threshold) {
                posY = true;
            }
            if(Math.abs(event.values[2]) > threshold) {
                posZ = true;
            }

            if(posX == true && posY == false && posZ == false) {
                currentGesture = 1;
            }

            if(posX == false && posY == true && posZ == false) {
                currentGesture = 2;
            }

            if(posX == false && posY == false && posZ == true) {
                currentGesture = 3;
            }

            // Any change of pose, or no pose at all, restarts the hold timer.
            if (currentGesture != lastGesture || currentGesture == 0) {
                gestureTime = event.timestamp;
                lastGesture = currentGesture;
            }
            // 350000000 ns is the 350 ms hold; holding the same pose longer does not produce a
            // second gesture, because lastGesture is cleared below.
            if(event.timestamp - gestureTime > 350000000 && lastGesture != 0) {
                boolean resetStatus = true;
                // Measured from the start of the previous accepted gesture, in nanoseconds:
                // 4500000000 is 4.5 s.
                boolean longTime = event.timestamp - prevGestureTime > 4500000000L;

                if(lastGesture == prevGesture) {
                    // Ignore a repeat of the previous gesture
                    return;
                }

                switch(gestureStep) {
                    case 0:
                        // The first held gesture becomes A; B is recorded next and always differs,
                        // because repeats are ignored above.
                        gestureA = lastGesture;
                        gestureB = 0;
                        gestureStep = 1;
                        resetStatus = false;
                        break;
                    case 1:
                        gestureB = lastGesture;
                        gestureStep = 3;
                        resetStatus = false;
                        break;
                    case 3:
                        // Steps 3, 5 and 7 expect A, B and A in turn; a wrong pose or a pause that
                        // is too long leaves resetStatus true and starts over.
                        if(!longTime && lastGesture == gestureA) {
                            gestureStep = 5;
                            resetStatus = false;
                        }
                        break;
                    case 5:
                        if(!longTime && lastGesture == gestureB) {
                            gestureStep = 7;
                            resetStatus = false;
                        }
                        break;
                    case 7:
                        // When the fifth gesture matches, resetStatus stays true, so the sequence
                        // starts over whether or not a punch happened.
                        if(!longTime && lastGesture == gestureA) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                            boolean gesturePunchEnabled = preferences.getBoolean("enable_gesture_punch", true);
                            if(gesturePunchEnabled) {
                                // If gesture punch is enabled...
                                if (isNearPoint(nextControl)) {
                                    // ...punch if the next control is nearby
                                    punch(false);
                                }
                            }
                        } else {
                            // If any delay is too long or wrong gesture is made - start over
                            resetStatus = true;
                        }
                        break;
                    default:
                        resetStatus = false;
                        break;
                }
                // The accepted gesture is remembered for the repeat and timing checks, and
                // lastGesture is cleared so the next pose has to be held anew.
                prevGesture = lastGesture;
                prevGestureTime = gestureTime;
                lastGesture = 0;
                gestureTime = event.timestamp;

                if(resetStatus == true) {
                    gestureA = 0;
                    gestureB = 0;
                    gestureStep = 0;
                    prevGesture = 0;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
