/*
 * Runs the on-screen part of a GPS orienteering race: it loads a course and its calibrated map
 * image, shows the next control or the list of remaining controls, and forwards punch, pause and
 * abort requests to the RaceService singleton. Most handlers re-read RaceService.getInstance(),
 * because the service is only started from updateGpsStatus on the first fix with non-zero accuracy
 * after onCreate, and it may stop while the screen is open. GPS fixes and compass readings update
 * fields that the MapOverlay draw method reads to paint controls, the runner's position, a
 * compass, a north arrow and a scale bar over the map. raceState orders the life cycle: 1 after
 * onCreate, 2 once the service start has been requested, 3 after exitRace.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.scanner.util.RaceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The activity is its own location listener, sensor listener and map overlay, so GPS fixes,
 * compass readings and drawing all share the fields below without any other object in between.
 */
public class RaceActivity extends AppCompatActivity implements LocationListener, MapOverlay,
		SensorEventListener
{
	/**
	 * 0 until onCreate finishes loading the course, then 1 while waiting for a fix, 2 once
	 * updateGpsStatus has asked for the race service, and 3 after exitRace. onResume leaves the
	 * screen when the value is 2 and no service instance exists.
	 */
	private int raceState = 0;

	private TextView nextCheckpointText = null;
	private Button nextCheckpointSmall = null;
	private Button finishSmall = null;
	private Button selectMapButton = null;
	private Button selectCheckpointsButton = null;
	Button showMapButton = null;
	private TextView courseTypeText = null;
	private TextView remainingTimeText = null;
	private TextView scatterStatusText = null;
	private TextView cpDistanceText = null;
	private TextView scoreText = null;
	private TextView gpsStatusText = null;
	ListView performRaceList = null;
	private LinearLayout selectButtons = null;
	ZoomableImageView mapView = null;
	/**
	 * Hit rectangle of the live-tracking icon. It is set on the first draw that shows the icon,
	 * and it stays null until then, so onTouch ignores every touch before that.
	 */
	private PointF liveTrackingPos = null;
	private Bitmap liveTrackingIcon = null;
	private int liveTrackingWidth = 0;
	private int liveTrackingHeight = 0;
	/**
	 * Cached service reference. Most methods refresh it from RaceService.getInstance() first,
	 * because the service can appear or disappear between callbacks.
	 */
	RaceService raceService = null;
	private LocationManager locationManager = null;
	private Course course;
	private String courseId = "";
	/**
	 * Set in onCreate from SharedFilesStore.isCourseKnown(courseId). draw shows the live-tracking
	 * icon only when this is true and the course allows live tracking.
	 */
	private boolean liveTrackingIconShown = false;
	MapCalibration mapTransform = null;
	private String mapId = "";
	/**
	 * Copied from the service only in refreshStatus. Its code field selects the behaviour
	 * throughout the class: "Error", "StartPoint", "ResumePoint", "FinishPoint", or anything else
	 * for an ordinary control.
	 */
	private ControlPoint nextCheckpoint = null;
	boolean gpsDialogShown = false;
	private AlertDialog gpsDialog = null;
	/**
	 * Read from the course in onCreate. The header setup there labels 0 with the standard course
	 * type, 1 with any order, 2 with rogaining (score and remaining time shown) and 3 with scatter
	 * (taken and required counts shown).
	 */
	private int raceType = 0;
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Last fix accuracy in whole metres. 0 means no usable fix: updateGpsStatus then shows the
	 * searching state, and draw hides the position.
	 */
	int accuracy = 0;
	boolean locationValid = true;
	/**
	 * Trailing point used only to get a heading for the position arrow. draw drags it so that it
	 * stays 3 m behind the latest fix.
	 */
	private LatLng myPosition = new LatLng();
	/**
	 * Remaining controls. onCreate starts it as the full waypoint list, and refreshStatus replaces
	 * it with the service's getCheckpointsLeft. isTaken treats a control as taken when its name is
	 * missing from this list.
	 */
	private Vector checkpoints = null;
	private boolean hasMap = false;
	private Menu optionsMenu = null;
	private boolean showDistance = false;
	private boolean showPosition = false;
	private Bitmap mapBitmap = null;
	private Bitmap northArrow = null;
	private ScaleBar scaleBar = null;
	private boolean compassEnabled = true;
	private boolean autoRotate = false;
	AlertDialog dialog = null;

	/**
	 * Static, so values set by one instance stay visible to later instances. They are assigned
	 * only in onCreate when a map bitmap loads, and onPause and onResume null-check the manager
	 * before using it.
	 */
	public static SensorManager sensorManager;
	private static Sensor accelerometer;
	private static Sensor magnetometer;

	private OrientationSensor compassSensor = null;
	/**
	 * Time of the last sensor-driven redraw, used to limit compass redraws to one every 100 ms.
	 */
	private long lastSensorUpdate = 0L;

	// Dialog button handlers
	private DialogInterface.OnClickListener abortConfirmListener = new SaveResultPromptListener(this);
	private DialogInterface.OnClickListener liveTrackingStartListener = new LiveTrackingStartListener(this);
	private DialogInterface.OnClickListener liveTrackingStopListener = new LiveTrackingStopListener(this);
	private DialogInterface.OnClickListener pauseConfirmListener = new PauseRaceListener(this);
	DialogInterface.OnClickListener discardResultListener = new RaceServiceStopListener(this);
	DialogInterface.OnClickListener saveResultListener = new SaveResultListener(this);
	private DialogInterface.OnClickListener punchAnywayListener = new RaceServiceResumeListener(this);
	private DialogInterface.OnClickListener restartErrorListener = new RaceServiceRetryListener(this);
	private DialogInterface.OnClickListener enableGpsListener = new LocationSettingsClickListener(this);

	/**
	 * Registered in onResume and unregistered in onPause, so service broadcasts reach the activity
	 * only while it is in the foreground.
	 */
	private BroadcastReceiver raceServiceReceiver = new RaceEventReceiver(this);

	View.OnClickListener nextCheckpointClickListener = new NextCheckpointClickListener(this);
	View.OnClickListener finishClickListener = new FinishClickListener(this);
	View.OnClickListener selectMapClickListener = new SelectMapClickListener(this);
	View.OnClickListener selectCheckpointsClickListener = new SelectCheckpointsClickListener(this);
	View.OnClickListener showMapClickListener = new ShowMapClickListener(this);

	/**
	 * The positive button runs liveTrackingStartListener. Cancel only closes the dialog, so live
	 * tracking stays as it was.
	 */
	private void showLiveTrackingConsent()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.live_tracking_start)
			.setMessage(R.string.live_tracking_consent)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.ok), liveTrackingStartListener)
			.show();
	}

	/**
	 * Setting state 3 before finishing stops onResume from calling exitRace again, because
	 * onResume checks only for state 2.
	 */
	final void exitRace()
	{
		raceState = 3;
		finish();
	}

	/**
	 * Does nothing while no service or no next control exists, so the "waiting for GPS" text and
	 * highlight set in onCreate stay until the service reports a control.
	 */
	final void refreshStatus()
	{
		raceService = RaceService.getInstance();
		if (null != raceService && null != raceService.getNextControl())
		{
			// Written for every race type, but scatterStatusText is visible only for type 3. The
			// last punch index serves as the count of taken controls, for example "4 taken, 6
			// required".
			scatterStatusText.setText(raceService.getLastPunchIndex() + " " + getString(R.string.taken) + ", "
					+ course.getRequiredControls() + " " + getString(R.string.required));
			nextCheckpoint = raceService.getNextControl();
			// Clears the highlight colour that onCreate puts on this text while waiting for GPS.
			nextCheckpointText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			// The service signals an unusable state with the pseudo-control code "Error". The only
			// choice offered is OK, which runs restartErrorListener.
			if (nextCheckpoint.code.equals("Error"))
			{
				new AlertDialog.Builder(this)
					.setMessage(R.string.error_restart_race)
					.setPositiveButton(getString(R.string.ok), restartErrorListener)
					.show();
			}
			else if (nextCheckpoint.code.equals("ResumePoint"))
			{
				checkpoints = raceService.getCheckpointsLeft();
				nextCheckpointText.setText(getString(R.string.go_to_pause_point));
				nextCheckpointSmall.setVisibility(View.VISIBLE);
			}
			else if (nextCheckpoint.code.equals("StartPoint"))
			{
				nextCheckpointText.setText(getString(R.string.nextCheckpointText) + ": " + getString(R.string.start));
				nextCheckpointSmall.setVisibility(View.VISIBLE);
			}
			else if (nextCheckpoint.code.equals("FinishPoint"))
			{
				checkpoints = raceService.getCheckpointsLeft();
				nextCheckpointText.setText(getString(R.string.nextCheckpointText) + ": " + getString(R.string.finish));
				// On the way to the finish no remaining-controls list is needed, so the adapter is
				// removed.
				performRaceList.setAdapter(null);
			}
			else
			{
				checkpoints = raceService.getCheckpointsLeft();
				// Standard courses name a single next control, for example "31" or "31(A)" when it
				// has a description. The other types hide that text and list all remaining
				// controls instead.
				if (raceType == 0)
				{
					ControlPoint checkpoint = nextCheckpoint;
					String number = checkpoint.name;
					String code = checkpoint.description;
					if (code.equals(""))
						nextCheckpointText.setText(getString(R.string.nextCheckpointText) + ": " + number);
					else
						nextCheckpointText.setText(getString(R.string.nextCheckpointText) + ": " + number
								+ "(" + code + ")");
				}
				else
				{
					nextCheckpointText.setVisibility(View.GONE);
					updateCheckpointList();
				}
			}
		}
	}

	/**
	 * A manual punch succeeds directly only when the service says the runner is near the next
	 * control. Away from it, a resume point or a standard-course control (other than the start)
	 * offers a "punch anyway" dialog with a disqualification warning. Every other case only shows
	 * a toast.
	 */
	final void punchCheckpoint()
	{
		raceService = RaceService.getInstance();
		RaceService service = raceService;
		if (service != null)
		{
			ControlPoint checkpoint = service.getNextControl();
			if (raceService.isNearPoint(checkpoint))
			{
				raceService.punch(false);
			}
			else if (checkpoint.code.equals("ResumePoint"))
			{
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.manual_resume_not_allowed)
					.setMessage(R.string.punch_anyway_disqualify)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.punch_anyway), punchAnywayListener)
					.show();
			}
			else if (raceType == 0 && !checkpoint.code.equals("StartPoint"))
			{
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.manual_punch_not_allowed)
					.setMessage(R.string.punch_anyway_disqualify)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.punch_anyway), punchAnywayListener)
					.show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.manual_punch_not_allowed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds rows for a SimpleAdapter. A header row comes first, then one row per remaining
	 * control, with the finish left out. The value column is filled only for rogaining (type 2),
	 * where it holds the control's number field; for example name "31" and description "A" give
	 * "31 - A".
	 */
	private void updateCheckpointList()
	{
		ArrayList list = new ArrayList<>();
		HashMap header = new HashMap<>();
		header.put("chp", getString(R.string.remaining_control_points));
		if (raceType == 2)
			header.put("value", getString(R.string.value));
		else
			header.put("value", "");
		list.add(header);
		// The Vector is raw, so this cast is unchecked; any element that is not a ControlPoint
		// fails here with a ClassCastException.
		for (ControlPoint checkpoint : (Vector<ControlPoint>) checkpoints)
		{
			HashMap row = new HashMap<>();
			String number = checkpoint.name;
			String code = checkpoint.description;
			if (code.equals(""))
				row.put("chp", number);
			else
				row.put("chp", number + " - " + code);
			if (raceType == 2)
				row.put("value", Integer.toString(checkpoint.number));
			else
				row.put("value", "");
			if (!checkpoint.code.equals("FinishPoint"))
				list.add(row);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.perform_race_rogain_row,
				new String[]{"chp", "value"}, new int[]{R.id.CHECKPOINT, R.id.VALUE});
		performRaceList.setAdapter(adapter);
	}

	/**
	 * With a map on a non-standard course, the map/controls selection buttons replace the list.
	 * Standard courses hide the list. For types 1 to 3 without a map, the list's visibility is
	 * left unchanged.
	 */
	final void showMap()
	{
		ImageView view = mapView;
		if (view != null)
			view.setVisibility(View.VISIBLE);
		if (hasMap && raceType != 0)
		{
			selectButtons.setVisibility(View.VISIBLE);
			performRaceList.setVisibility(View.GONE);
		}
		else
		{
			selectButtons.setVisibility(View.GONE);
			if (raceType == 0)
				performRaceList.setVisibility(View.GONE);
		}
	}

	final void punchFinish()
	{
		raceService = RaceService.getInstance();
		RaceService service = raceService;
		if (service != null)
		{
			ControlPoint checkpoint = service.getNextControl();
			// The finish is taken as the last course waypoint, not the service's next control, so
			// this check works however many controls remain. Nothing happens before the start has
			// been punched.
			ControlPoint finishPoint = (ControlPoint) course.getWaypoints().lastElement();
			if (!checkpoint.code.equals("StartPoint"))
			{
				if (raceService.isNearPoint(finishPoint))
					raceService.forceFinishPunch();
				else
					Toast.makeText(this, getString(R.string.manual_punch_finish_not_allowed), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		sensor.getType();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// 36 matches the orienteering-support settings screen started from the menu, and -1 is
		// Activity.RESULT_OK. The three flags are reset first, so they stay false unless
		// ol_support_active is set.
		if (requestCode == 36 && resultCode == -1)
		{
			RaceService service = RaceService.getInstance();
			showDistance = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			showPosition = false;
			autoRotate = false;
			if (prefs.getBoolean("ol_support_active", false))
			{
				if (service != null)
					service.enableOlSupport();
				if (prefs.getBoolean("ol_support_show_dist", false))
					showDistance = true;
				if (prefs.getBoolean("ol_support_show_pos", false))
					showPosition = true;
				autoRotate = prefs.getBoolean("autorotate_map", false);
			}
			// Only hidden here. onLocationChanged makes the distance text visible again when
			// showDistance is true.
			if (!showDistance)
				cpDistanceText.setVisibility(View.GONE);
			ZoomableImageView map = mapView;
			if (map != null)
			{
				if (autoRotate)
				{
					map.setRotationEnabled(true);
				}
				else
				{
					// The rotation is zeroed before rotation is disabled, so the map is not left
					// turned at the last compass heading.
					map.setMapRotation(0.0F);
					mapView.setRotationEnabled(false);
				}
			}
		}
		// 18 matches the in-race settings screen. Its preferences are applied whatever the result
		// code is.
		if (requestCode == 18)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("keep_display_on", true))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (prefs.getBoolean("prefer_portrait_orientation", true))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			compassEnabled = prefs.getBoolean("compass_enabled", true);
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmAbort("Back");
	}

	// Up leaves the screen as Back does.
	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.perform_race);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.icon_action_bar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		performRaceList = (ListView) findViewById(R.id.performracelist);
		selectButtons = (LinearLayout) findViewById(R.id.selectbuttons);
		selectMapButton = (Button) findViewById(R.id.select_map);
		selectMapButton.setOnClickListener(selectMapClickListener);
		selectCheckpointsButton = (Button) findViewById(R.id.select_checkpoints);
		selectCheckpointsButton.setOnClickListener(selectCheckpointsClickListener);
		showMapButton = (Button) findViewById(R.id.show_map);
		showMapButton.setOnClickListener(showMapClickListener);
		showMapButton.setVisibility(View.GONE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("keep_display_on", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (prefs.getBoolean("prefer_portrait_orientation", true))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		compassEnabled = prefs.getBoolean("compass_enabled", true);
		// Three cases. With no extras, the running service's course is used, or the activity
		// finishes if there is none. With a running service, its course wins over the intent, so
		// reopening the screen shows the race in progress. Only a fresh start reads "courseid" and
		// turns OL support and live tracking off.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
		{
			if (RaceService.getInstance() != null)
				courseId = RaceService.getInstance().getCourseId();
			else
				finish();
		}
		else if (RaceService.getInstance() != null)
		{
			courseId = RaceService.getInstance().getCourseId();
		}
		else
		{
			courseId = extras.getString("courseid");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ol_support_active", false);
			editor.putBoolean("live_tracking_active", false);
			editor.commit();
		}
		// OL support options are read only when OL support is active, so a fresh start, which just
		// cleared that flag, always begins with the three flags off.
		if (prefs.getBoolean("ol_support_active", false))
		{
			if (prefs.getBoolean("ol_support_show_dist", false))
				showDistance = true;
			if (prefs.getBoolean("ol_support_show_pos", false))
				showPosition = true;
			if (prefs.getBoolean("autorotate_map", false))
				autoRotate = prefs.getBoolean("autorotate_map", false);
		}
		// Minimum time 0 and distance 0 deliver every GPS fix to onLocationChanged. The updates
		// are removed in onDestroy.
		locationManager = (LocationManager) getSystemService("location");
		locationManager.requestLocationUpdates("gps", 0L, 0.0F, this);
		nextCheckpointText = (TextView) findViewById(R.id.nextCheckpointNumber);
		// Shown until refreshStatus gets a next control from the service and replaces both the
		// text and the background.
		nextCheckpointText.setText(R.string.wait_gps);
		nextCheckpointText.setBackgroundColor(-26065);
		nextCheckpointSmall = (Button) findViewById(R.id.nextCheckpointNumberSmall);
		nextCheckpointSmall.setOnClickListener(nextCheckpointClickListener);
		nextCheckpointSmall.setVisibility(View.GONE);
		nextCheckpointSmall.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkpoint));
		finishSmall = (Button) findViewById(R.id.finishSmall);
		finishSmall.setOnClickListener(finishClickListener);
		finishSmall.setVisibility(View.GONE);
		finishSmall.setBackgroundDrawable(getResources().getDrawable(R.drawable.finishpoint));
		gpsStatusText = (TextView) findViewById(R.id.gpsStatus);
		courseTypeText = (TextView) findViewById(R.id.course_type);
		remainingTimeText = (TextView) findViewById(R.id.remaining_time);
		scatterStatusText = (TextView) findViewById(R.id.scatter_status);
		cpDistanceText = (TextView) findViewById(R.id.cp_distance);
		cpDistanceText.setVisibility(View.GONE);
		scoreText = (TextView) findViewById(R.id.score);
		scoreText.setVisibility(View.GONE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The course must be loaded before mapId and raceType are read, and both are used by
		// everything below.
		course = new Course(courseId);
		course.load(this);
		mapId = course.getMapId();
		raceType = course.getRaceType();
		// optionsMenu is still null unless onCreateOptionsMenu has already run, and
		// onPrepareOptionsMenu does nothing with a null menu.
		onPrepareOptionsMenu(optionsMenu);
		raceState = 1;
		setTitle(course.getRouteName());
		// The map image path is the files directory, then gpsorienteering/mapids, then the file
		// name MapImageFilter finds for the course's map id.
		File filesDir = getFilesDir();
		File mapDir = new File(filesDir + "/gpsorienteering/mapids");
		MapImageFilter mapFile = new MapImageFilter(course.getMapId());
		String mapPath = mapDir.toString() + "/" + mapFile.findMapFile(this);
		File mapFileOnDisk = new File(mapPath);
		// Starts with every waypoint, so the list and isTaken work before the service reports any
		// remaining controls.
		checkpoints = course.getWaypoints();
		updateCheckpointList();
		// Without a map id or a map file, hasMap stays false, mapView stays null and no compass
		// sensors are set up.
		if (!mapId.equals("") && mapFileOnDisk.exists())
		{
			hasMap = true;
			mapTransform = new MapCalibration(this);
			mapTransform.loadFile(course.getMapId());
			String relativePath = "/gpsorienteering/mapids/" + new MapImageFilter(course.getMapId()).findMapFile(this);
			String bitmapPath = getFilesDir().toString() + "/" + relativePath;
			System.gc();
			// The preference is stored as a string and parsed here; when it is unset the default
			// is 16000 pixels per side.
			int maxTextureSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("max_map_texture_size", Integer.toString(16000)));
			int sampleSize;
			// A running race starts from the sample factor stored in the service, never below 1,
			// so reopening the screen skips sizes that already failed.
			if (RaceService.getInstance() != null)
				sampleSize = Math.max(1, RaceService.getInstance().getRaceMode());
			else
				sampleSize = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = null;
			boolean loaded = false;
			// Downsample until the map fits the texture size limit and the available memory
			while (!loaded)
			{
				// Each failure doubles the factor. For example, a 20000 by 12000 image at factor 1
				// is too large for the 16000 limit, and factor 2 gives 10000 by 6000, which is
				// kept. An OutOfMemoryError also doubles the factor. A null decode leaves the loop
				// with no bitmap.
				try
				{
					Bitmap decoded = BitmapFactory.decodeFile(bitmapPath, options);
					if (decoded == null)
						break;
					if (decoded.getHeight() <= maxTextureSize && decoded.getWidth() <= maxTextureSize)
					{
						bitmap = decoded;
						loaded = true;
					}
					else
					{
						sampleSize *= 2;
						options.inSampleSize = sampleSize;
					}
				}
				catch (OutOfMemoryError e)
				{
					sampleSize *= 2;
					options.inSampleSize = sampleSize;
				}
			}
			if (loaded)
			{
				// The calibration must know the downsampling factor so that coordinates map onto
				// the smaller bitmap. The factor is also stored in the service for the next time
				// the screen opens.
				mapTransform.setPixelScale(sampleSize);
				if (RaceService.getInstance() != null)
					RaceService.getInstance().setRaceMode(sampleSize);
			}
			mapBitmap = bitmap;
			if (mapBitmap == null)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT)
					.show();
				finish();
			}
			else
			{
				// The activity is passed for both constructor parameters; it is the context and
				// also implements MapOverlay.
				mapView = new ZoomableImageView(this, this);
				mapView.setImageBitmap(mapBitmap);
				mapView.setBackgroundColor(-2039584);
				if (autoRotate)
				{
					mapView.setRotationEnabled(true);
				}
				else
				{
					mapView.setMapRotation(0.0F);
					mapView.setRotationEnabled(false);
				}
				mapView.setBlank(mapTransform.getPixelScale());
				// Width -1 is MATCH_PARENT. Height 0 with weight 1 lets the map take the vertical
				// space that is left over.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
				mapView.setLayoutParams(params);
				ViewGroup group = (ViewGroup) findViewById(R.id.layoutInsert);
				TextView insertPoint = (TextView) findViewById(R.id.insertpoint);
				// The map is placed at the placeholder's index within the placeholder's parent,
				// and it is added to layoutInsert.
				int indexOfChild = ((ViewGroup) insertPoint.getParent()).indexOfChild(insertPoint);
				group.addView(mapView, indexOfChild);
				// Initial zoom covers all control points, which needs at least two waypoints and a
				// calibrated map. The loop visits the first waypoint again, which does not change
				// the box.
				if (course.getWaypointCount() >= 2 && mapTransform.isCalibrated())
				{
					// Zoom to the bounding box of all control points
					ControlPoint first = (ControlPoint) course.getWaypoints().elementAt(0);
					PointF firstPos = mapTransform.toMap(first.latitude, first.longitude);
					float minX = firstPos.x;
					float minY = firstPos.y;
					Iterator iterator = course.getWaypoints().iterator();
					float maxY = minY;
					float maxX = minX;
					while (iterator.hasNext())
					{
						ControlPoint checkpoint = (ControlPoint) iterator.next();
						PointF pos = mapTransform.toMap(checkpoint.latitude, checkpoint.longitude);
						if (pos.x < minX)
							minX = pos.x;
						if (pos.x > maxX)
							maxX = pos.x;
						if (pos.y < minY)
							minY = pos.y;
						if (pos.y > maxY)
							maxY = pos.y;
					}
					mapView.setContentBounds(new RectF(minX, minY, maxX, maxY));
				}
				scaleBar = new ScaleBar(mapView, mapTransform);
				MapCalibration calibration = mapTransform;
				// reference ends up as the calibration point with the lower latitude: point2 when
				// it is strictly south of point1, otherwise point1.
				LatLng topLeft = calibration.point1Coord;
				LatLng reference = calibration.point2Coord;
				if (!(reference.latitude < topLeft.latitude))
					reference = topLeft;
				// Rotate the north arrow to match the map's north direction
				PointF refPos = mapTransform.toMap(reference.latitude, reference.longitude);
				// A step of 0.001 degrees north gives the map's north vector, and atan2(dx, -dy)
				// turns it into a clockwise angle from screen up. If north points straight up, dx
				// is 0 and dy is negative, which gives 0°. If north points right, dy is 0 and dx
				// is positive, which gives 90°.
				PointF northPos = mapTransform.toMap(reference.latitude + 0.001, reference.longitude);
				double northAngle = Math.atan2(northPos.x - refPos.x, refPos.y - northPos.y) * 180.0
						/ 3.141592653589793;
				Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.norrpil);
				Matrix matrix = new Matrix();
				matrix.postRotate((float) northAngle);
				northArrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
				// Compass objects exist only when a map loaded, so onResume, onPause and
				// onSensorChanged skip the sensors on map-less courses.
				compassSensor = new OrientationSensor();
				sensorManager = (SensorManager) getSystemService("sensor");
				accelerometer = sensorManager.getDefaultSensor(1);
				magnetometer = sensorManager.getDefaultSensor(2);
			}
		}
		liveTrackingIconShown = new SharedFilesStore(getApplicationContext()).isCourseKnown(courseId);
		// Sets up the header for each race type. Rogaining starts with a score of 0, and
		// updateRemainingTime(0) shows the full time limit.
		int type = raceType;
		if (type == 0)
		{
			remainingTimeText.setVisibility(View.GONE);
			scatterStatusText.setVisibility(View.GONE);
			courseTypeText.setText(getString(R.string.course_type_standard));
		}
		else if (type == 1)
		{
			remainingTimeText.setVisibility(View.GONE);
			scatterStatusText.setVisibility(View.GONE);
			courseTypeText.setText(getString(R.string.course_type_any_order));
		}
		else if (type == 2)
		{
			scatterStatusText.setVisibility(View.GONE);
			scoreText.setVisibility(View.VISIBLE);
			scoreText.setText(getString(R.string.score) + ": 0");
			courseTypeText.setText(getString(R.string.course_type_rogaining));
			updateRemainingTime(0L);
		}
		else if (type == 3)
		{
			remainingTimeText.setVisibility(View.GONE);
			scatterStatusText.setVisibility(View.VISIBLE);
			scatterStatusText.setText("0 " + getString(R.string.taken) + ", " + course.getRequiredControls() + " "
					+ getString(R.string.required));
			courseTypeText.setText(getString(R.string.course_type_scatter));
		}
		// While the course hides the map until the start opens, only the show-map button is
		// visible; the map, list and selection buttons are hidden.
		if (course.isHideUntilStartOpens())
		{
			showMapButton.setVisibility(View.VISIBLE);
			selectButtons.setVisibility(View.GONE);
			performRaceList.setVisibility(View.GONE);
			ImageView view = mapView;
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			showMap();
		}
		// A saved race file exists for this course, so the remaining time shown comes from the
		// saved total time instead of the full limit.
		if (RaceUtils.raceFileExists(this, courseId))
		{
			RaceResult savedState = new RaceResult();
			savedState.loadCourse(this, course);
			updateRemainingTime(savedState.getTotalTime());
		}
		// The consent prompt appears only when no race is running, the course allows live tracking
		// and the user chose live tracking as default.
		if (course.isAllowLiveTracking() && RaceService.getInstance() == null
				&& prefs.getBoolean("live_track_as_default", false))
			showLiveTrackingConsent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Pause (id 5) is the only item in group 1, so onPrepareOptionsMenu can show or hide it by
		// group. The other items are in group 0.
		menu.add(0, 1, 0, R.string.abort_race);
		menu.add(1, 5, 0, R.string.pause_race);
		menu.add(0, 2, 0, R.string.orienteering_support);
		menu.add(0, 4, 0, R.string.settingsText);
		this.optionsMenu = menu;
		return true;
	}

	@Override
	public void onDestroy()
	{
		// The map bitmap is recycled and GPS updates are removed. Sensors and the receiver are
		// released earlier, in onPause.
		super.onDestroy();
		Bitmap bitmap = this.mapBitmap;
		if (bitmap != null)
			bitmap.recycle();
		LocationManager manager = locationManager;
		if (manager != null)
			manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// A fix marks the location valid again after onProviderDisabled. updateGpsStatus may start
		// the race service on this same call.
		locationValid = true;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = (int) location.getAccuracy();
		updateGpsStatus(accuracy);
		raceService = RaceService.getInstance();
		RaceService service = raceService;
		// Timer, distance and punch-button updates wait until the service reports that race time
		// has started.
		if (service != null && service.getElapsedTime() > 0L)
		{
			if (raceType == 2)
				updateRemainingTime(raceService.getElapsedTime());
			if (raceType == 0 && showDistance)
			{
				cpDistanceText.setVisibility(View.VISIBLE);
				ControlPoint target = nextCheckpoint;
				float[] results = new float[2];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), target.latitude,
						target.longitude, results);
				// Rounds the distance to the nearest 10 m, with 5 m and up rounding up. For
				// example 34.9 m becomes 34, then 39 / 10 * 10 = 30; 35 m becomes 40 / 10 * 10 =
				// 40.
				int distance = ((int) results[0] + 5) / 10 * 10;
				// distanceBetween returns the initial bearing in degrees from -180 to 180.
				// Negative values are shifted into 0 to 360, so -90 becomes 270, which is west.
				int bearing = (int) results[1];
				if (bearing < 0)
					bearing += 360;
				// Eight 45° sectors, each centred on a compass point; 338° and above wraps back to
				// north. For example, 100° gives east and 160° gives south.
				String direction = (bearing < 23 ? getString(R.string.dir_n)
						: bearing < 68 ? getString(R.string.dir_ne)
						: bearing < 113 ? getString(R.string.dir_e)
						: bearing < 158 ? getString(R.string.dir_se)
						: bearing < 203 ? getString(R.string.dir_s)
						: bearing < 248 ? getString(R.string.dir_sw)
						: bearing < 293 ? getString(R.string.dir_w)
						: bearing < 338 ? getString(R.string.dir_nw)
						: getString(R.string.dir_n)) + " (" + String.valueOf(bearing) + "\u00b0)";
				// Within 10 m only the distance is shown, because the bearing is unreliable that
				// close.
				String directionText = distance <= 10 ? "" : direction;
				cpDistanceText.setText(Integer.toString(distance) + " m  " + directionText);
			}
			ControlPoint current = nextCheckpoint;
			if (current != null)
			{
				// At the start or a resume point only the punch button shows. When the finish is
				// next only the finish button shows. Otherwise the punch button shows, and the
				// finish button replaces it near the finish for rogaining, or for scatter once the
				// required number of controls has been punched.
				if (!current.code.equals("StartPoint") && !nextCheckpoint.code.equals("ResumePoint"))
				{
					if (nextCheckpoint.code.equals("FinishPoint"))
					{
						nextCheckpointSmall.setVisibility(View.GONE);
						finishSmall.setVisibility(View.VISIBLE);
					}
					else
					{
						nextCheckpointSmall.setVisibility(View.VISIBLE);
						finishSmall.setVisibility(View.GONE);
						int type = raceType;
						// && binds tighter than ||, so rogaining (type 2) checks nearness to the
						// finish at any time, and scatter (type 3) only after enough punches.
						if (type == 2 || type == 3 && raceService.getLastPunchIndex() >= course.getRequiredControls())
						{
							ControlPoint finishPoint = (ControlPoint) course.getWaypoints().lastElement();
							if (raceService.isNearFinish(location))
							{
								nextCheckpointSmall.setVisibility(View.GONE);
								finishSmall.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				else
				{
					nextCheckpointSmall.setVisibility(View.VISIBLE);
					finishSmall.setVisibility(View.GONE);
				}
			}
		}
		// The overlay is redrawn after every fix so that the position and the taken marks stay
		// current.
		ImageView view = mapView;
		if (view != null)
			view.invalidate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
				confirmAbort("Abort");
				return true;
			case 2:
				// Position support is refused when the course forbids it. The settings screen gets
				// the race type, and its result arrives in onActivityResult with code 36.
				if (!course.isAllowShowPosition())
				{
					new AlertDialog.Builder(this)
						.setIcon(R.drawable.exclamation)
						.setTitle(R.string.orienteering_support)
						.setMessage(R.string.ol_support_not_allowed)
						.setPositiveButton("OK", null)
						.show();
				}
				else
				{
					Intent intent = new Intent(this, RaceSupportSettingsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("race_type", raceType);
					intent.putExtras(bundle);
					startActivityForResult(intent, 36);
				}
				return true;
			case 4:
				startActivityForResult(new Intent(this, SettingsAtRaceActivity.class), 18);
				return true;
			case 5:
				// Pause without a service simply leaves. Before the start it stops the race. At a
				// resume point it pauses directly. In all other cases it asks for confirmation
				// first.
				raceService = RaceService.getInstance();
				RaceService service = raceService;
				if (service == null)
				{
					exitRace();
				}
				else
				{
					String type = service.getNextControl().code;
					if (type.equals("StartPoint"))
					{
						raceService.stopRace(false);
					}
					else if (type.equals("ResumePoint"))
					{
						raceService.pauseRace();
					}
					else
					{
						new AlertDialog.Builder(this)
							.setTitle(getString(R.string.msg_doublecheck_pause_race))
							.setIcon(R.drawable.exclamation)
							.setNegativeButton(getString(R.string.no), null)
							.setPositiveButton(getString(R.string.yes), pauseConfirmListener)
							.show();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// This undoes the registration done in onResume. The sensor listeners are unregistered
		// only when a map set up the sensor manager.
		BroadcastReceiver receiver = raceServiceReceiver;
		if (receiver != null)
			unregisterReceiver(receiver);
		SensorManager manager = sensorManager;
		if (manager != null)
		{
			manager.unregisterListener(this, accelerometer);
			sensorManager.unregisterListener(this, magnetometer);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The pause item is visible only when the course allows pausing and the next control is
		// known and is neither the start nor a resume point.
		if (menu != null)
		{
			super.onPrepareOptionsMenu(menu);
			if (course.isAllowPause())
			{
				ControlPoint checkpoint = nextCheckpoint;
				if (checkpoint != null && !checkpoint.code.equals("StartPoint")
						&& !nextCheckpoint.code.equals("ResumePoint"))
				{
					menu.setGroupVisible(1, true);
					return true;
				}
			}
			menu.setGroupVisible(1, false);
		}
		return true;
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// locationValid false makes draw hide the position. The dialog is shown only once, until
		// updateGpsStatus clears gpsDialogShown.
		locationValid = false;
		gpsStatusText.setText(getString(R.string.GPSoff));
		gpsStatusText.setBackgroundColor(-65536);
		gpsStatusText.setTextColor(-16777216);
		if (!gpsDialogShown)
		{
			gpsDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_enable_gps_must))
				.setPositiveButton(getString(R.string.msg_enable_gps), enableGpsListener)
				.show();
			gpsDialogShown = true;
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Accuracy 0 shows the searching state until a real fix arrives.
		accuracy = 0;
		updateGpsStatus(accuracy);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This action string must match what the race service broadcasts.
		registerReceiver(raceServiceReceiver, new IntentFilter("se.branefen.gpsorientering.raceservice"));
		raceService = RaceService.getInstance();
		// The race was started from this screen but the service is gone, so there is nothing to
		// show.
		if (raceState == 2 && raceService == null)
			exitRace();
		refreshStatus();
		SensorManager manager = sensorManager;
		if (manager != null)
		{
			// Rate value 1 asks for frequent readings. The redraws they cause are limited in
			// onSensorChanged.
			manager.registerListener(this, accelerometer, 1);
			sensorManager.registerListener(this, magnetometer, 1);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Every event updates the orientation estimate, but the map is rotated and redrawn at most
		// once every 100 ms. Whether setMapRotation actually turns the map depends on
		// setRotationEnabled.
		if (autoRotate || compassEnabled)
		{
			OrientationSensor sensor = this.compassSensor;
			if (sensor != null)
			{
				sensor.updateOrientation(event);
				long currentTimeMillis = System.currentTimeMillis();
				// Limit map redraws to one per 100 ms
				if (currentTimeMillis - lastSensorUpdate > 100L)
				{
					lastSensorUpdate = currentTimeMillis;
					ZoomableImageView map = mapView;
					if (map != null)
					{
						// The map turns by the negative heading so that the direction the device
						// faces points up on screen.
						map.setMapRotation(-this.compassSensor.getHeading());
						mapView.invalidate();
					}
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	final void updateGpsStatus(int accuracy)
	{
		// Any status update closes the GPS-off dialog, since a provider event or a fix has
		// arrived.
		AlertDialog alertDialog = gpsDialog;
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			gpsDialog = null;
		}
		// After any status update the GPS-off dialog may show again when the provider is switched
		// off.
		gpsDialogShown = false;
		gpsStatusText.setTextColor(-16777216);
		// Accuracy 0 comes from onProviderEnabled or from a fix reporting zero accuracy, and it
		// never starts the race.
		if (accuracy == 0)
		{
			gpsStatusText.setBackgroundColor(-26065);
			gpsStatusText.setText(getString(R.string.searching));
		}
		else
		{
			gpsStatusText.setBackgroundColor(-4144960);
			gpsStatusText.setText("GPS " + Integer.toString(accuracy) + " m");
			// Start the race service on the first GPS fix
			if (raceState == 1)
			{
				// Moving to state 2 first makes sure the service is started only once per activity
				// instance, even though fixes keep arriving.
				raceState = 2;
				Intent intent = new Intent(this, RaceService.class);
				intent.putExtra("courseid", courseId);
				// An empty course id is only reported; the service is still started with it.
				if (courseId.equals(""))
				{
					if (RaceService.getInstance() != null)
						RaceUtils.reportError(this, "RaceActivity", "gpsEnabled, no courseid", "RaceService != null");
					else
						RaceUtils.reportError(this, "RaceActivity", "gpsEnabled, no courseid", "RaceService == null");
				}
				// From API 26 the service must be started as a foreground service.
				if (Build.VERSION.SDK_INT >= 26)
					startForegroundService(intent);
				else
					startService(intent);
			}
		}
	}

	private void confirmAbort(String source)
	{
		raceService = RaceService.getInstance();
		RaceService service = raceService;
		// Without a service, or before the first control is known, the screen closes or the race
		// stops without asking. Back at a resume point leaves without asking, while the Abort menu
		// item there still asks.
		if (service == null)
		{
			exitRace();
		}
		else if (service.getNextControl() == null)
		{
			raceService.stopRace(false);
		}
		else if (raceService.getNextControl().code.equals("StartPoint"))
		{
			raceService.stopRace(false);
		}
		else if (raceService.getNextControl().code.equals("ResumePoint") && source.equals("Back"))
		{
			exitRace();
		}
		else
		{
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.msg_doublecheck_cancel_race))
				.setIcon(R.drawable.exclamation)
				.setNegativeButton(getString(R.string.no), null)
				.setPositiveButton(getString(R.string.yes), abortConfirmListener)
				.show();
		}
	}

	private void updateRemainingTime(long elapsed)
	{
		// The limit is in minutes. For example, a 60 min limit with 61 min elapsed gives -60000
		// ms, shown in red as "-00:01:00".
		long remaining = course.getRaceTimeLimit() * 60000L - elapsed;
		String sign;
		if (remaining < 0L)
		{
			remainingTimeText.setTextColor(-65536);
			remaining = -remaining;
			sign = "-";
		}
		else
		{
			sign = "";
		}
		// Formatting in UTC makes the date formatter show a plain duration with no time-zone
		// offset; HH wraps after 24 hours.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(new Date(remaining));
		remainingTimeText.setText(sign + time);
		if (raceService != null)
			scoreText.setText(getString(R.string.score) + ": " + raceService.getScore());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Masking with 0xff drops the pointer index, and action 0 is MotionEvent.ACTION_DOWN.
		int action = event.getAction() & 0xff;
		boolean handled = false;
		if (action == 0)
		{
			PointF touch = new PointF(event.getX(), event.getY());
			PointF iconPos = liveTrackingPos;
			boolean onIcon = false;
			// The test is half-open: the left and top edges belong to the icon, the right and
			// bottom edges do not.
			if (iconPos != null && touch.x >= iconPos.x && touch.x < iconPos.x + liveTrackingWidth
					&& touch.y >= iconPos.y && touch.y < iconPos.y + liveTrackingHeight)
				onIcon = true;
			if (onIcon)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if (prefs.getBoolean("live_tracking_active", false))
				{
					new AlertDialog.Builder(this)
						.setTitle(R.string.live_tracking_stop)
						.setNegativeButton(getString(R.string.no), null)
						.setPositiveButton(getString(R.string.yes), liveTrackingStopListener)
						.show();
				}
				else
				{
					// Clearing livetrack_hint_run stops draw from showing the speech bubble once
					// the user has found the icon.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("livetrack_hint_run", false);
					editor.commit();
					showLiveTrackingConsent();
				}
				handled = true;
			}
		}
		return handled;
	}

	static void setLiveTracking(RaceActivity activity, boolean active)
	{
		// A running service takes the change itself; otherwise only the preference is written for
		// later. The redraw updates the icon colour.
		RaceService service = activity.raceService;
		if (service != null)
		{
			service.setLiveTracking(active);
		}
		else
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean("live_tracking_active", active);
			editor.commit();
		}
		ImageView view = activity.mapView;
		if (view != null)
			view.invalidate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// paint is reused for circles, labels, start marks and the scale bar, so each use sets its
		// own style and colour first.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mapView.dpToPx(4));
		paint.setAntiAlias(true);
		paint.setColor(-1342242561);
		Paint linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(mapView.dpToPx(6));
		linePaint.setAntiAlias(true);
		linePaint.setColor(-65536);
		// The control circle radius is the toRealDistance value for 15 times the view's minimum
		// scale, but never below 15 dp. The gate size uses 25 with the same lower limit. For
		// example, 40 px against a 45 px floor gives a radius of 45.
		float gateSize = mapView.dpToPx(15);
		float minRadius = gateSize;
		float radius;
		if (mapTransform.toRealDistance(15.0) * mapView.getMinScale() > minRadius)
			radius = (int) (mapTransform.toRealDistance(15.0) * mapView.getMinScale());
		else
			radius = gateSize;
		if (mapTransform.toRealDistance(25.0) * mapView.getMinScale() > minRadius)
			gateSize = (int) (mapTransform.toRealDistance(25.0) * mapView.getMinScale());
		// The label size follows the radius, limited to between 35 and 200 before dp conversion.
		float textSize = mapView.dpToPx((int) Math.min(Math.max(35.0F, radius), 200.0F));
		// This is an estimate of half a character's width, so subtracting length times charWidth
		// roughly centres a label over its control.
		float charWidth = 0.57F * textSize / 2.0F;
		paint.setTextSize(textSize);
		// With auto-rotation the map turns with the device, so a fixed north arrow would be wrong
		// and is left out.
		if (!autoRotate)
			canvas.drawBitmap(northArrow, 10.0F, 10.0F, null);
		// Each wall is drawn as a red line between its two coordinates.
		for (CoordinatePair line : (Vector<CoordinatePair>) course.getWalls())
		{
			PointF start = mapView.toViewPoint(mapTransform.toMap(line.getFirst().latitude, line.getFirst().longitude));
			PointF end = mapView.toViewPoint(mapTransform.toMap(line.getSecond().latitude, line.getSecond().longitude));
			canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
		}
		// previous, prevX and prevY carry the prior waypoint's screen position so that each
		// control can be joined to the one before it.
		ControlPoint previous = null;
		float prevX = 0.0F;
		float prevY = 0.0F;
		int index = 0;
		for (ControlPoint checkpoint : (Vector<ControlPoint>) course.getWaypoints())
		{
			boolean isGate = checkpoint.isPrimary();
			boolean isLast = index == course.getWaypointCount() - 1;
			PointF pos = mapView.toViewPoint(mapTransform.toMap(checkpoint.latitude, checkpoint.longitude));
			float x = pos.x;
			float y = pos.y;
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(-1342242561);
			// The start is drawn once the first control is known so the triangle can point towards it
			if (index == 1)
			{
				// The start is drawn only when index is 1, once the first control's position is
				// known. A taken start gets an X. A non-primary start is a triangle whose first
				// corner points at the first control. A primary start is a gate marked "S".
				if (isTaken(previous))
				{
					paint.setColor(1358889215);
					float top = prevY - radius;
					float bottom = prevY + radius;
					float left = prevX - radius;
					float right = prevX + radius;
					canvas.drawLine(left, top, right, bottom, paint);
					canvas.drawLine(left, bottom, right, top, paint);
				}
				if (!previous.isPrimary())
				{
					// The other two corners sit a third and two thirds of a turn further round,
					// which makes an equilateral triangle.
					double angle = Math.atan2(y - prevY, x - prevX);
					double angle2 = 2.0943951023931953 + angle;
					double angle3 = 4.1887902047863905 + angle;
					float x1 = (float) (Math.cos(angle) * radius + prevX);
					float y1 = (float) (Math.sin(angle) * radius + prevY);
					float x2 = (float) (Math.cos(angle2) * radius + prevX);
					float y2 = (float) (Math.sin(angle2) * radius + prevY);
					float x3 = (float) (Math.cos(angle3) * radius + prevX);
					float y3 = (float) (Math.sin(angle3) * radius + prevY);
					canvas.drawLine(x1, y1, x2, y2, paint);
					canvas.drawLine(x2, y2, x3, y3, paint);
					canvas.drawLine(x3, y3, x1, y1, paint);
				}
				else
				{
					// The control's distance field supplies the gate direction in degrees.
					double direction = previous.distance;
					drawGate(canvas, isTaken(previous), prevX, prevY, gateSize, direction, false, false);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawText("S", prevX - mapView.dpToPx(20), prevY - gateSize - mapView.dpToPx(15), paint);
				}
			}
			// Every waypoint after the start is drawn. The last one is the finish, drawn as a
			// double circle with an inner radius of 0.7, or as a double-line gate.
			if (index > 0)
			{
				paint.setColor(-1342242561);
				if (isTaken(checkpoint))
				{
					paint.setColor(1358889215);
					float top = y - radius;
					float bottom = y + radius;
					float left = x - radius;
					float right = x + radius;
					canvas.drawLine(left, top, right, bottom, paint);
					canvas.drawLine(left, bottom, right, top, paint);
				}
				if (!isGate)
				{
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(x, y, radius, paint);
					if (isLast)
						canvas.drawCircle(x, y, (int) (radius * 0.7), paint);
				}
				else
				{
					double direction = checkpoint.distance;
					drawGate(canvas, isTaken(checkpoint), x, y, gateSize, direction, isLast, false);
				}
				// The finish gets no label. A rogaining label adds the points; for example name
				// "5", description "B" and number 30 give "5-B[30p]".
				if (!isLast)
				{
					paint.setStyle(Paint.Style.FILL);
					String label = checkpoint.name;
					if (!checkpoint.description.equals(""))
						label = label + "-" + checkpoint.description;
					if (course.getRaceType() == 2)
						label = label + "[" + Integer.toString(checkpoint.number) + "p]";
					float labelOffset = isGate ? gateSize : radius;
					canvas.drawText(label, x - label.length() * charWidth, y - labelOffset - mapView.dpToPx(15), paint);
				}
				if (course.getRaceType() == 0)
				{
					// Connect consecutive controls, leaving the circles open
					float dx = x - prevX;
					// On standard courses the leg line is cut back by the radius at each circle.
					// For example, from (0,0) to (100,0) with radius 20 it runs from (20,0) to
					// (80,0). A gate end keeps its full point, and legs no longer than the radius
					// are not drawn.
					float dy = y - prevY;
					float distance = (float) Math.sqrt(dy * dy + dx * dx);
					if (distance > radius)
					{
						float ratio = radius / distance;
						float endX;
						float endY;
						if (!isGate)
						{
							float rest = 1.0F - ratio;
							endX = ratio * prevX + rest * x;
							endY = ratio * prevY + rest * y;
						}
						else
						{
							endY = y;
							endX = x;
						}
						// Changing prevX and prevY here is harmless, because both are overwritten
						// with this control's position at the end of the loop.
						if (!previous.isPrimary())
						{
							float rest = 1.0F - ratio;
							prevX = rest * prevX + ratio * x;
							prevY = rest * prevY + ratio * y;
						}
						canvas.drawLine(prevX, prevY, endX, endY, paint);
					}
				}
			}
			index++;
			previous = checkpoint;
			prevY = y;
			prevX = x;
		}
		ControlPoint current = nextCheckpoint;
		boolean showResumePoint;
		// When the service's next control is a resume point, it is marked with its own circle, and
		// the runner's position is shown as well.
		if (current != null && current.code.equals("ResumePoint"))
		{
			Paint resumePaint = new Paint();
			resumePaint.setStyle(Paint.Style.STROKE);
			resumePaint.setStrokeWidth(mapView.dpToPx(6));
			resumePaint.setAntiAlias(true);
			resumePaint.setColor(-16776961);
			MapCalibration calibration = mapTransform;
			ControlPoint resumePoint = nextCheckpoint;
			PointF pos = mapView.toViewPoint(calibration.toMap(resumePoint.latitude, resumePoint.longitude));
			canvas.drawCircle(pos.x, pos.y, radius, resumePaint);
			showResumePoint = true;
		}
		else
		{
			showResumePoint = false;
		}
		if (course.isAllowLiveTracking() && liveTrackingIconShown)
		{
			// The icon position is fixed on the first draw from the view width at that time.
			// onTouch hit-tests against the same rectangle.
			if (liveTrackingIcon == null)
			{
				// The icon is placed 25 px in from the top-right corner, using the view width at
				// the first draw.
				liveTrackingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.live_tracking_icon_white);
				liveTrackingWidth = liveTrackingIcon.getWidth();
				liveTrackingHeight = liveTrackingIcon.getHeight();
				float iconX = mapView.getWidth() - liveTrackingWidth - 25;
				liveTrackingPos = new PointF(iconX, 25.0F);
			}
			Paint iconPaint = new Paint();
			iconPaint.setAntiAlias(true);
			iconPaint.setStyle(Paint.Style.FILL);
			iconPaint.setStrokeWidth(mapView.dpToPx(8));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("live_tracking_active", false))
				iconPaint.setColor(-7623610);
			else
				iconPaint.setColor(-3355444);
			PointF iconPos = liveTrackingPos;
			int width = liveTrackingWidth;
			// A filled circle behind the icon shows the state in one of two colours, depending on
			// whether live tracking is active.
			canvas.drawCircle(iconPos.x + width / 2, iconPos.y + width / 2, width / 2 + 15, iconPaint);
			canvas.drawBitmap(liveTrackingIcon, liveTrackingPos.x, liveTrackingPos.y, null);
			if (prefs.getBoolean("livetrack_hint_run", true))
			{
				// Speech bubble pointing at the live tracking icon
				String hint = getString(R.string.live_tracking);
				// The bubble sits to the left of the icon and about four text heights below it,
				// and a line joins it to the icon's lower-left corner. A shadow copy is drawn
				// offset by 5 dp.
				float hintTextSize = mapView.dpToPx(35);
				float left = liveTrackingPos.x - (hint.length() + 4) * hintTextSize / 2.0F;
				float right = hint.length() * hintTextSize / 2.0F + left;
				float baseline = 4.0F * hintTextSize + liveTrackingPos.y;
				float halfText = hintTextSize / 2.0F;
				RectF box = new RectF(left - mapView.dpToPx(10), baseline - mapView.dpToPx(20) - halfText, right,
						mapView.dpToPx(20) + baseline);
				RectF shadow = new RectF(left - mapView.dpToPx(5), baseline - mapView.dpToPx(15) - halfText,
						mapView.dpToPx(5) + right, mapView.dpToPx(25) + baseline);
				iconPaint.setColor(1624034508);
				canvas.drawRoundRect(shadow, mapView.dpToPx(10), mapView.dpToPx(10), iconPaint);
				float lineX = right - 10.0F;
				float shadowLineX = lineX + mapView.dpToPx(5);
				float lineY = baseline - hintTextSize / 4.0F;
				float shadowLineY = lineY + mapView.dpToPx(5);
				canvas.drawLine(shadowLineX, shadowLineY, liveTrackingPos.x - 10.0F,
						liveTrackingPos.y + liveTrackingHeight, iconPaint);
				iconPaint.setColor(-7623610);
				canvas.drawRoundRect(box, mapView.dpToPx(10), mapView.dpToPx(10), iconPaint);
				canvas.drawLine(lineX, lineY, liveTrackingPos.x - 10.0F, liveTrackingPos.y + liveTrackingHeight,
						iconPaint);
				iconPaint.setColor(-1);
				iconPaint.setTextSize(hintTextSize);
				canvas.drawText(hint, left, baseline, iconPaint);
			}
		}
		// The position is drawn only when position display is on or a resume point is next, the
		// provider is enabled and the accuracy is above 0.
		if (!showPosition && !showResumePoint || !locationValid || accuracy <= 0)
		{
			mapView.setPositionHidden(true);
		}
		else
		{
			PointF pos = mapView.toViewPoint(mapTransform.toMap(latitude, longitude));
			float x = pos.x;
			float y = pos.y;
			paint.setStyle(Paint.Style.FILL);
			// The accuracy circle is scaled like the control circles, using the toRealDistance
			// value for the accuracy times the minimum scale.
			double accuracyRadius = mapTransform.toRealDistance((double) accuracy);
			double zoom = mapView.getMinScale();
			paint.setColor(1610629312);
			canvas.drawCircle(x, y, (int) (accuracyRadius * zoom), paint);
			paint.setColor(-16776961);
			float[] results = new float[2];
			Location.distanceBetween(latitude, longitude, myPosition.latitude, myPosition.longitude, results);
			float moved = results[0];
			// Keep a trailing position 3 m behind the current one to get the heading
			if (moved > 3.0F)
			{
				// For example, if the trail point is 10 m away, the factor is 0.7, so the point
				// moves 70% of the way and ends 3 m behind. Within 3 m the trail point stays
				// still, so standing still keeps the last heading.
				double factor = 1.0F - 3.0F / moved;
				LatLng trail = this.myPosition;
				double trailLatitude = trail.latitude;
				double trailLongitude = trail.longitude;
				trail.latitude = (latitude - trailLatitude) * factor + trailLatitude;
				trail.longitude = (longitude - trailLongitude) * factor + trailLongitude;
			}
			PointF trailPos = mapView.toViewPoint(mapTransform.toMap(myPosition.latitude, myPosition.longitude));
			float trailX = trailPos.x;
			float trailY = trailPos.y;
			int arrowSize = mapView.dpToPx(24);
			// The arrow tip points along the heading from the trail point to the fix. The two wing
			// points sit at fixed angles behind the tip, and a notch point lies 0.3 of the size
			// straight behind the centre.
			double heading = Math.atan2(y - trailY, x - trailX);
			double rightAngle = 2.5132741228718345 + heading;
			double backAngle = 3.141592653589793 + heading;
			double leftAngle = 3.7699111843077517 + heading;
			float tipX = (float) (Math.cos(heading) * arrowSize + x);
			float tipY = (float) (Math.sin(heading) * arrowSize + y);
			float rightX = (float) (Math.cos(rightAngle) * arrowSize + x);
			float rightY = (float) (Math.sin(rightAngle) * arrowSize + y);
			double backLength = 0.3 * arrowSize;
			float backX = (float) (Math.cos(backAngle) * backLength + x);
			float backY = (float) (Math.sin(backAngle) * backLength + y);
			float leftX = (float) (Math.cos(leftAngle) * arrowSize + x);
			float leftY = (float) (Math.sin(leftAngle) * arrowSize + y);
			Paint arrowPaint = new Paint();
			arrowPaint.setStrokeWidth(2.0F);
			arrowPaint.setColor(-16776961);
			arrowPaint.setStyle(Paint.Style.FILL);
			arrowPaint.setAntiAlias(true);
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(tipX, tipY);
			path.lineTo(rightX, rightY);
			path.lineTo(backX, backY);
			path.lineTo(leftX, leftY);
			path.lineTo(tipX, tipY);
			path.close();
			canvas.drawPath(path, arrowPaint);
			mapView.setPositionHidden(false);
			mapView.setPosition(x, y);
		}
		if (compassEnabled)
		{
			// The compass sits below the north arrow, or in that arrow's place when auto-rotation
			// hides it.
			float centerY = northArrow.getHeight() * 3 / 2 + 20;
			if (autoRotate)
				centerY = northArrow.getHeight() / 2 + 10;
			float centerX = northArrow.getWidth() / 2 + 10;
			float needleLength = northArrow.getHeight() / 2;
			double azimuth = compassSensor.getHeading();
			// This turns the azimuth in degrees into a screen angle. For azimuth 0 the angle is a
			// quarter turn, tipDx is 0 and tipDy is the needle length, so the north point (centre
			// minus tip) lies straight above the centre.
			double angle = 1.5707963267948966 - azimuth * 3.141592653589793 / 180.0;
			float tipDx = (float) (Math.cos(angle) * needleLength);
			float tipDy = (float) (Math.sin(angle) * needleLength);
			double halfWidth = 0.25F * needleLength;
			double sideAngle = 1.5707963267948966 + angle;
			float sideDx = (float) (Math.cos(sideAngle) * halfWidth);
			float sideDy = (float) (Math.sin(sideAngle) * halfWidth);
			double otherSideAngle = angle - 1.5707963267948966;
			Path northHalf = new Path();
			northHalf.setFillType(Path.FillType.EVEN_ODD);
			// Both halves share the two side points at right angles to the needle, so together
			// they form one diamond. The north half is filled red, the south half white, with a
			// black hub.
			float northX = centerX - tipDx;
			float northY = centerY - tipDy;
			northHalf.moveTo(northX, northY);
			float side1X = sideDx + centerX;
			float side1Y = sideDy + centerY;
			northHalf.lineTo(side1X, side1Y);
			float side2X = (float) (Math.cos(otherSideAngle) * halfWidth) + centerX;
			float side2Y = (float) (Math.sin(otherSideAngle) * halfWidth) + centerY;
			northHalf.lineTo(side2X, side2Y);
			northHalf.lineTo(northX, northY);
			northHalf.close();
			Path southHalf = new Path();
			southHalf.setFillType(Path.FillType.EVEN_ODD);
			float southX = tipDx + centerX;
			float southY = tipDy + centerY;
			southHalf.moveTo(southX, southY);
			southHalf.lineTo(side1X, side1Y);
			southHalf.lineTo(side2X, side2Y);
			southHalf.lineTo(southX, southY);
			southHalf.close();
			Paint compassPaint = new Paint();
			compassPaint.setStrokeWidth(2.0F);
			compassPaint.setStyle(Paint.Style.FILL);
			compassPaint.setAntiAlias(true);
			compassPaint.setColor(-65536);
			canvas.drawPath(northHalf, compassPaint);
			compassPaint.setColor(-1);
			canvas.drawPath(southHalf, compassPaint);
			compassPaint.setColor(-16777216);
			canvas.drawCircle(centerX, centerY, needleLength * 0.1F, compassPaint);
		}
		ScaleBar bar = scaleBar;
		if (bar != null)
		{
			// recalculate runs before drawing, so the bar length and its metre label follow the
			// current zoom.
			bar.recalculate();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(-1593835521);
			canvas.drawRoundRect(new RectF(scaleBar.getBarLeft() - mapView.dpToPx(10), scaleBar.getBarY() - mapView.dpToPx(30),
					scaleBar.getBarRight() + mapView.dpToPx(10), scaleBar.getBarY() + mapView.dpToPx(45)),
					mapView.dpToPx(10), mapView.dpToPx(10), paint);
			paint.setColor(-16777216);
			paint.setStrokeWidth(mapView.dpToPx(4));
			canvas.drawLine(scaleBar.getBarLeft(), scaleBar.getBarY() - mapView.dpToPx(20), scaleBar.getBarLeft(),
					scaleBar.getBarY() + mapView.dpToPx(20), paint);
			canvas.drawLine(scaleBar.getBarRight(), scaleBar.getBarY() - mapView.dpToPx(20), scaleBar.getBarRight(),
					scaleBar.getBarY() + mapView.dpToPx(20), paint);
			canvas.drawLine(scaleBar.getBarLeft(), scaleBar.getBarY(), scaleBar.getBarRight(), scaleBar.getBarY(), paint);
			paint.setStrokeWidth(mapView.dpToPx(2));
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(mapView.dpToPx(35));
			String label = Integer.toString(scaleBar.getScaleMeters()) + " m";
			canvas.drawText(label, scaleBar.getBarRight() - mapView.dpToPx(label.length() * 20),
					scaleBar.getBarY() + mapView.dpToPx(35), paint);
		}
	}

	private void drawGate(Canvas canvas, boolean taken, float x, float y, float size, double direction,
			boolean isLast, boolean showArrows)
	{
		// Directions are in degrees. With auto-rotation the device heading is added so that the
		// gate turns with the map.
		if (autoRotate)
		{
			double azimuth = compassSensor.getHeading();
			direction += azimuth;
		}
		// The crossbar ends lie size away at right angles to the gate direction. A post of total
		// length two-thirds of size runs along the direction through each end.
		double leftAngle = direction + 90.0;
		float leftX = RaceUtils.offsetX(x, leftAngle, size);
		float leftY = RaceUtils.offsetY(y, leftAngle, size);
		double rightAngle = direction - 90.0;
		float rightX = RaceUtils.offsetX(x, rightAngle, size);
		float rightY = RaceUtils.offsetY(y, rightAngle, size);
		float postLength = size / 3.0F;
		double backAngle = direction - 180.0;
		float leftBackX = RaceUtils.offsetX(leftX, backAngle, postLength);
		float leftBackY = RaceUtils.offsetY(leftY, backAngle, postLength);
		float leftFrontX = RaceUtils.offsetX(leftX, direction, postLength);
		float leftFrontY = RaceUtils.offsetY(leftY, direction, postLength);
		float rightBackX = RaceUtils.offsetX(rightX, backAngle, postLength);
		float rightBackY = RaceUtils.offsetY(rightY, backAngle, postLength);
		float rightFrontX = RaceUtils.offsetX(rightX, direction, postLength);
		float rightFrontY = RaceUtils.offsetY(rightY, direction, postLength);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mapView.dpToPx(4));
		paint.setAntiAlias(true);
		if (taken)
			paint.setColor(1358889215);
		else
			paint.setColor(-1342242561);
		if (isLast)
		{
			// Finish gate is drawn with a double line
			float gap = size / 10.0F;
			canvas.drawLine(RaceUtils.offsetX(leftX, direction, gap), RaceUtils.offsetY(leftY, direction, gap),
					RaceUtils.offsetX(rightX, direction, gap), RaceUtils.offsetY(rightY, direction, gap), paint);
			canvas.drawLine(RaceUtils.offsetX(leftX, backAngle, gap), RaceUtils.offsetY(leftY, backAngle, gap),
					RaceUtils.offsetX(rightX, backAngle, gap), RaceUtils.offsetY(rightY, backAngle, gap), paint);
		}
		else
		{
			canvas.drawLine(leftX, leftY, rightX, rightY, paint);
		}
		canvas.drawLine(leftBackX, leftBackY, leftFrontX, leftFrontY, paint);
		canvas.drawLine(rightBackX, rightBackY, rightFrontX, rightFrontY, paint);
		// Every call in this file passes false, so the arc arrows are never drawn. When enabled,
		// they appear only if the arc radius is over 40 dp.
		if (showArrows)
		{
			float arcRadius = size * 3.0F / 2.0F;
			float arrowHead = size / 4.0F;
			if (arcRadius > mapView.dpToPx(40))
			{
				paint.setStrokeWidth(mapView.dpToPx(4));
				RectF arcRect = new RectF(x - arcRadius, y - arcRadius, x + arcRadius, y + arcRadius);
				// The 60° arc is centred on the gate direction. Arrowheads are drawn at both ends
				// of it.
				canvas.drawArc(arcRect, (float) (-30.0 - direction), 60.0F, false, paint);
				double startAngle = direction - 30.0F;
				double startRad = (startAngle + 90.0) * 3.141592653589793 / 180.0;
				float startX = (float) (Math.sin(startRad) * arcRadius + x);
				float startY = (float) (Math.cos(startRad) * arcRadius + y);
				double head1 = startAngle + 45.0 + 90.0;
				canvas.drawLine(startX, startY, RaceUtils.offsetX(startX, head1, arrowHead),
						RaceUtils.offsetY(startY, head1, arrowHead), paint);
				double head2 = startAngle + 135.0 + 90.0;
				canvas.drawLine(startX, startY, RaceUtils.offsetX(startX, head2, arrowHead),
						RaceUtils.offsetY(startY, head2, arrowHead), paint);
				double endRad = (direction + 30.0F + 90.0) * 3.141592653589793 / 180.0;
				float endX = (float) (Math.sin(endRad) * arcRadius + x);
				float endY = (float) (Math.cos(endRad) * arcRadius + y);
				double head3 = startAngle + 10.0 + 90.0;
				canvas.drawLine(endX, endY, RaceUtils.offsetX(endX, head3, arrowHead),
						RaceUtils.offsetY(endY, head3, arrowHead), paint);
				double head4 = startAngle - 80.0 + 90.0;
				canvas.drawLine(endX, endY, RaceUtils.offsetX(endX, head4, arrowHead),
						RaceUtils.offsetY(endY, head4, arrowHead), paint);
			}
		}
	}

	// A control counts as taken when it is no longer among the remaining ones
	private boolean isTaken(ControlPoint checkpoint)
	{
		// Before any remaining-controls list exists nothing counts as taken. Controls are matched
		// by name only, so two controls with the same name count as taken or not together.
		Vector remaining = this.checkpoints;
		if (remaining == null)
			return false;
		for (ControlPoint other : (Vector<ControlPoint>) remaining)
		{
			if (checkpoint.name.equals(other.name))
				return false;
		}
		return true;
	}

	/**
	 * Provider status changes are ignored; onProviderEnabled and onProviderDisabled handle GPS
	 * being switched on and off.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
