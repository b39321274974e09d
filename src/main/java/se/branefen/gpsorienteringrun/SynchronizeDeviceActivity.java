/*
 * Synchronises local courses, maps and results with per-user data in Firebase Realtime Database.
 * onCreate checks the server, shows a spinner and attaches a listener on users/<uid>. The static
 * helpers take the activity as an argument: they fill pendingDownloads from snapshots and delete
 * local files the snapshot no longer lists. startDownloads then runs the queue one item at a time,
 * because each download's onComplete calls downloadNext. When the queue is empty, the check time
 * is saved, pending private uploads are started and the activity finishes. Every listener stays
 * attached until onStop removes it.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.Query;
import app.scanner.util.RaceUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class SynchronizeDeviceActivity extends AppCompatActivity implements DownloadCallback, DoneCallback, UploadCallback {
	/**
	 * Captured when the resource query starts and saved as "lastcheckforupdate" only once the
	 * queue drains or turns out empty. If the activity stops partway through, the stored time is
	 * not advanced, and the next sync queries from the old point again.
	 */
	Date checkTime;
	private DatabaseReference userRef = null;
	private ValueEventListener userListener = null;
	private Query resourceQuery = null;
	private ValueEventListener resourceListener = null;
	private Query userResourcesQuery = null;
	private ValueEventListener userResourcesListener = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds CourseListItem objects; downloadNext always takes the head, so the order in which
	 * items are added is the order in which they download.
	 */
	Vector pendingDownloads = new Vector();
	boolean loading = false;
	/**
	 * Used for progress text: currentIndex is incremented before each download, and totalCount
	 * stays fixed from startDownloads. With 3 items queued the messages read ": 1 (3)", ": 2 (3)",
	 * ": 3 (3)".
	 */
	int currentIndex = 0;
	int totalCount = 0;
	CourseDownloader downloader = null;

	/**
	 * Hides the spinner from onCreate first. With nothing queued, it skips creating a downloader
	 * and goes straight to saving the check time, uploading and finishing.
	 */
	static void startDownloads(SynchronizeDeviceActivity activity) {
		activity.totalCount = activity.pendingDownloads.size();
		activity.currentIndex = 0;
		activity.hideProgress();
		if (activity.totalCount > 0) {
			activity.downloader = new CourseDownloader();
			activity.showProgress();
			activity.downloadNext();
		} else {
			saveLastCheck(activity, activity.checkTime);
			activity.uploadPending();
			activity.finish();
		}
	}

	/**
	 * The start key is the millisecond count written by saveLastCheck, or "0" when no check has
	 * been saved. checkTime is taken before the query, so items added during this sync fall after
	 * the next saved start point.
	 */
	final void startResourceCheck() {
		FirebaseDatabase database =
			FirebaseDatabase.getInstance(
				"https://your-project-id.europe-west1.firebasedatabase.app/");
		SharedPreferences sharedPrefs =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lastTimeStr = sharedPrefs.getString("lastcheckforupdate", "0");
		checkTime = new Date();
		resourceQuery =
			database.getReference("updated_resources").orderByKey().startAt(lastTimeStr);
		// addValueEventListener fires again on every later change until onStop removes it, so its
		// handler may run more than once.
		resourceListener = new SyncDeviceListener(this);
		resourceQuery.addValueEventListener(resourceListener);
	}

	/**
	 * Same query on the signed-in user's own updated_resources path, starting from the same saved
	 * time. It does not reset checkTime, and it requires a signed-in user.
	 */
	final void startUserResourceCheck() {
		FirebaseDatabase database =
			FirebaseDatabase.getInstance(
					"https://your-project-id.europe-west1.firebasedatabase.app/");
		SharedPreferences sharedPrefs =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lastTimeStr = sharedPrefs.getString("lastcheckforupdate", "0");
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		userResourcesQuery = database.getReference(new StringBuilder("users/").append(firebaseUser.getUid()).append("/updated_resources").toString()).orderByKey().startAt(lastTimeStr);
		userResourcesListener = new SyncDeviceCallback(this);
		userResourcesQuery.addValueEventListener(userResourcesListener);
	}

	/**
	 * Drives the download chain: each call starts exactly one download, and the next call comes
	 * from onComplete. downloader must already be set by startDownloads.
	 */
	final void downloadNext() {
		if (pendingDownloads.isEmpty()) {
			saveLastCheck(this, checkTime);
			SharedFilesStore sfStore = new SharedFilesStore(getApplicationContext());
			// The shared update list is cleared only after the whole queue has drained, never
			// after a single item.
			sfStore.updateList.clear();
			sfStore.save(getApplicationContext());
			uploadPending();
			finish();
			return;
		}
		currentIndex++;
		// Recreates the dialog if none exists and re-shows it if it was dismissed, because
		// startDownloads hides it before the first download.
		if (progressDialog == null)
			showProgress();
		if (progressDialog != null) {
			if (!progressDialog.isShowing())
				progressDialog.show();
			progressDialog.setMessage(
					getString(R.string.download_file)+": "+currentIndex+" ("+totalCount+")");
		}
		// Takes and removes the first queued item, so the queue shrinks by one per call and the
		// empty check above ends the chain.
		Iterator it = pendingDownloads.iterator();
		CourseListItem currItem = (CourseListItem)it.next();
		it.remove();
		downloader.download(this,
			this,
			currItem.isPrivate,
			currItem.kind,
			currItem.name,
			currItem.remotePath,
			currItem.published,
			currItem.keepOriginal);
	}

	final void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();
	}

	final void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onFinished(){
	}

	/**
	 * Sends the private items still waiting for upload. Each leaves the list when its upload
	 * succeeds (ResultUploadSuccessHandler), so a failed one is sent again at the next sync.
	 */
	final void uploadPending() {
		// Each upload is started without waiting for it; finish() follows straight after in the
		// callers, and onUploadDone ignores the outcome.
		SharedFilesStore sfStore = new SharedFilesStore(getApplicationContext());
		for (Object item : sfStore.privateItemsToUpload) {
			RaceRecord record = (RaceRecord) item;
			new ResourceUploader().upload(getApplicationContext(), this, true, record.type, record.name, record.code, record.subcode);
		}
	}

	@Override
	public void onUploadDone(String id, boolean result, String message) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synchronize);
		// Checked before any dialog or listener is created, and the early return keeps Firebase
		// untouched once the activity is finishing.
		if (!NetworkUtils.isServerAvailable()) {
			Toast.makeText(getApplicationContext(), 
					getString(se.branefen.gpsorienteringrun.R.string.failed_to_connect_to_server),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		showProgress();
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		String currentUser = firebaseUser.getUid();
		userRef = FirebaseDatabase.getInstance(
			"https://your-project-id.europe-west1.firebasedatabase.app/").getReference("users/"+currentUser);
		loading = true;
		userListener = new SyncLoginCallback(this);
		userRef.addValueEventListener(userListener);
    }

	@Override
	public void onStop() {
	    // Each listener is removed only if it was created, since onCreate may have returned early
	    // or the sync may not have reached the later queries.
	    super.onStop();
		if (progressDialog != null)
	        progressDialog.dismiss();
		if ((userRef != null) && (userListener != null))
			userRef.removeEventListener(userListener);
		if ((resourceQuery != null) && (resourceListener != null))
			resourceQuery.removeEventListener(resourceListener);
		if ((userResourcesQuery != null) && (userResourcesListener != null))
			userResourcesQuery.removeEventListener(userResourcesListener);
	}

	/**
	 * Drops the 4-character extension, then an optional " ABORTED" suffix, and returns the last 8
	 * characters. For example, "Evening run AB12CD34 ABORTED.gpx" becomes "Evening run AB12CD34",
	 * giving "AB12CD34"; anything shorter than 8 characters gives "--------".
	 */
	private String extractResultCode(String fn) {
		String str = fn.substring(0, fn.length() - 4);
		if (str.endsWith(" ABORTED")) {
			str = str.substring(0, str.length() - 8);
		}
		int pos = str.length();
		if (pos >= 8) {
			return str.substring(pos - 8);
		} else {
			return "--------";
		}
	}

	/**
	 * Goes through addDownload, so a private item whose name is already queued is dropped, whereas
	 * the shared collector appends without that check.
	 */
	static void queueDownload(SynchronizeDeviceActivity activity, CourseListItem item) {
		activity.addDownload(item);
	}

	/**
	 * Sets result 219 after every download, successful or not. A failed id is added to the skip
	 * list once and saved, so later syncs leave it out; the chain then continues either way.
	 */
	@Override 
	public void onComplete(String id, boolean success, String message) {
		setResult(219);
		if (!success) {
			// Add to skip list.
			SharedFilesStore sharedFilesStore = new SharedFilesStore(getApplicationContext());
			if (!sharedFilesStore.skipList.contains(id))
				sharedFilesStore.skipList.add(id);
			sharedFilesStore.save(getApplicationContext());
		}
		downloadNext();
	}

	/**
	 * Queues shared items that are neither known locally nor skipped. A course gets its fourth
	 * flag set when its key also appears under published_courses. A published map also records
	 * whether it is listed in downloaded_3rd_maps, and a result passes its snapshot value as the
	 * final argument.
	 */
	static void collectSharedDownloads(SynchronizeDeviceActivity activity, DataSnapshot snapshot) {
		SharedFilesStore sfStore = new SharedFilesStore(activity.getApplicationContext());
		for (DataSnapshot childSnapshot : snapshot.child("downloaded_courses").getChildren()) {
			String key = childSnapshot.getKey();
			if (!sfStore.isCourseKnown(key) && !sfStore.skipList.contains(key)) {
				// containsChildKey scans the whole sibling list for each key, so the cost grows
				// with the product of the two list sizes.
				if (activity.containsChildKey(snapshot, "published_courses", key)) {
					activity.pendingDownloads.add(new CourseListItem(activity, false, 8, true, false, key, ""));
					continue;
				}
				activity.pendingDownloads.add(new CourseListItem(activity, false, 8, false, false, key, ""));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("published_maps").getChildren()) {
			String key = childSnapshot.getKey();
			if (!sfStore.isMapKnown(key) && !sfStore.isSkipped(key)) {
				boolean thirdPartyMap = activity.containsChildKey(snapshot, "downloaded_3rd_maps", childSnapshot.getKey());
				activity.pendingDownloads.add(new CourseListItem(activity, false, 4, true, thirdPartyMap, key, ""));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("downloaded_maps").getChildren()) {
			String key = childSnapshot.getKey();
			if (!sfStore.isMapKnown(key) && !sfStore.isSkipped(key)) {
				activity.pendingDownloads.add(new CourseListItem(activity, false, 4, false, false, key, ""));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("published_results").getChildren()) {
			String key = childSnapshot.getKey();
			if (!sfStore.isResultKnown(key) && !sfStore.isSkipped(key)) {
				activity.pendingDownloads.add(new CourseListItem(activity, false, 12, true, false, key, childSnapshot.getValue().toString()));
			}
		}
	}

	/**
	 * Builds sets of local ids from the file names on disk, plus cached results, and queues each
	 * private server item that is missing from them and is not skipped.
	 */
	static void collectPrivateDownloads(SynchronizeDeviceActivity activity, DataSnapshot snapshot) {
		SharedFilesStore sfStore = new SharedFilesStore(activity.getApplicationContext());
		Vector mapIds = new Vector();
		SuffixFilter xmlFilter = new SuffixFilter("xml");
		File dataDir = activity.getFilesDir();
		// list returns null when the directory does not exist, and that case is treated as having
		// no local files.
		String[] mapFiles = new File(dataDir + "/gpsorienteering/mapids").list(xmlFilter);
		if (mapFiles != null) {
			for (int i = 0; i < mapFiles.length; i++) {
				mapIds.add(RaceUtils.stripExtension(mapFiles[i]));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("private_maps").getChildren()) {
			String key = childSnapshot.getKey();
			if (!mapIds.contains(key) && !sfStore.isSkipped(key)) {
				activity.addDownload(new CourseListItem(activity, true, 4, false, false, key, ""));
			}
		}
		Vector courseIds = new Vector();
		SuffixFilter courseFilter = new SuffixFilter("gpx");
		String[] courseFiles = new File(dataDir + "/gpsorienteering/courses").list(courseFilter);
		if (courseFiles != null) {
			for (int i = 0; i < courseFiles.length; i++) {
				// Course files carry their id in parentheses before the extension;
				// extractParenthesized pulls it out.
				courseIds.add(activity.extractParenthesized(courseFiles[i]));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("private_courses").getChildren()) {
			String key = childSnapshot.getKey();
			if (!courseIds.contains(key) && !sfStore.isSkipped(key)) {
				activity.addDownload(new CourseListItem(activity, true, 8, false, false, key, ""));
			}
		}
		// Result ids come both from the result cache and from the result file names, so a result
		// found in either place is not downloaded again.
		Vector results = new ResultCache(activity, activity).getResults();
		Vector resultIds = new Vector();
		for (ResultEntry resultEntry : (Vector<ResultEntry>) results) {
			resultIds.add(resultEntry.resultId);
		}
		SuffixFilter resultFilter = new SuffixFilter("gpx");
		String[] resultFiles = new File(dataDir + "/gpsorienteering/result").list(resultFilter);
		if (resultFiles != null) {
			for (int i = 0; i < resultFiles.length; i++) {
				resultIds.add(activity.extractResultCode(resultFiles[i]));
			}
		}
		for (DataSnapshot childSnapshot : snapshot.child("private_results").getChildren()) {
			String key = childSnapshot.getKey();
			if (!resultIds.contains(key) && !sfStore.isSkipped(key)) {
				activity.addDownload(new CourseListItem(activity, true, 12, false, false, key, childSnapshot.getValue().toString()));
			}
		}
	}

	/**
	 * For "Forest loop (AB12CD34).gpx", str is "Forest loop (AB12CD34)" with length 22. Index 12
	 * holds '(' and index 21 holds ')', so the method returns "AB12CD34". A name with nothing
	 * before the parentheses has length 10, fails the check and gives "--------".
	 */
	private String extractParenthesized(String fn) {
		String str = fn.substring(0, fn.length() - 4);
		int pos = str.length();
		if ((pos > 10) && (str.charAt(pos - 10) == '(') && (str.charAt(pos - 1) == ')'))
			return str.substring(pos - 9, pos - 1);
		else
			return "--------";
	}

	/**
	 * Stored as a decimal string because startResourceCheck reads it back with getString and uses
	 * it as a start key. commit writes it synchronously before the callers finish.
	 */
	public static void saveLastCheck(Context ctx, Date checkTime) {
		String timeStr = Long.toString(checkTime.getTime());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastcheckforupdate", timeStr);
		editor.commit();
	}

	/**
	 * A location with no children, or missing from the snapshot, yields false.
	 */
	private boolean containsChildKey(DataSnapshot snapshot, String location, String key) {
		for (DataSnapshot childSnapshot : snapshot.child(location).getChildren()) {
			if (key.equals(childSnapshot.getKey()))
				return true;
		}
		return false;
	}

	/**
	 * Rejects a new item only when it is private and some queued item, shared or private, has the
	 * same name; shared items are always appended.
	 */
	private void addDownload(CourseListItem newItem) {
		for (Iterator i = pendingDownloads.iterator(); i.hasNext(); ) {
			CourseListItem currItem = (CourseListItem)i.next();
			if (currItem.name.equals(newItem.name) && newItem.isPrivate)
				return;
		}
		pendingDownloads.add(newItem);
	}

	/**
	 * Reconciles local data with the snapshot. storeChanged makes the store save once at the end,
	 * and filesRemoved sets result 219, the same code that onComplete uses.
	 */
	static void removeObsoleteFiles(SynchronizeDeviceActivity activity, DataSnapshot snapshot) {
		SharedFilesStore sfStore = new SharedFilesStore(activity.getApplicationContext());
		File dataDir = activity.getFilesDir();
		boolean filesRemoved = false;
		boolean storeChanged = false;
		Iterator it = sfStore.uploadedCourses.iterator();
		while (it.hasNext()) {
			TrackFileInfo entry = (TrackFileInfo) it.next();
			// Both uploaded and downloaded course entries are kept only while their code is listed
			// under downloaded_courses; otherwise the entry and its file are removed.
			if (!activity.containsChildKey(snapshot, "downloaded_courses", entry.code)) {
				File file = new File(dataDir, "/gpsorienteering/courses/" + RaceUtils.gpxFileName(entry.title, entry.code));
				if (file.exists())
					file.delete();
				it.remove();
				filesRemoved = true;
				storeChanged = true;
			}
		}
		it = sfStore.downloadedCourses.iterator();
		while (it.hasNext()) {
			TrackFileInfo entry = (TrackFileInfo) it.next();
			if (!activity.containsChildKey(snapshot, "downloaded_courses", entry.code)) {
				File file = new File(dataDir, "/gpsorienteering/courses/" + RaceUtils.gpxFileName(entry.title, entry.code));
				if (file.exists())
					file.delete();
				it.remove();
				filesRemoved = true;
				storeChanged = true;
			}
		}
		SuffixFilter courseFilter = new SuffixFilter("gpx");
		String[] courseFiles = new File(dataDir + "/gpsorienteering/courses").list(courseFilter);
		// Any other course file is kept if its id is under private_courses or downloaded_courses,
		// or belongs to a pending private upload.
		if (courseFiles != null) {
			for (int i = 0; i < courseFiles.length; i++) {
				String courseId = activity.extractParenthesized(courseFiles[i]);
				if (!activity.containsChildKey(snapshot, "private_courses", courseId)
						&& !activity.containsChildKey(snapshot, "downloaded_courses", courseId)
						&& !sfStore.hasPrivateItem(courseId)) {
					File file = new File(dataDir, "/gpsorienteering/courses/" + courseFiles[i]);
					if (file.exists()) {
						file.delete();
						filesRemoved = true;
					}
				}
			}
		}
		// Uploaded maps not under published_maps only leave the store; no files are deleted for
		// them.
		it = sfStore.uploadedMaps.iterator();
		while (it.hasNext()) {
			if (!activity.containsChildKey(snapshot, "published_maps", ((TrackFileInfo) it.next()).code)) {
				it.remove();
				storeChanged = true;
			}
		}
		it = sfStore.downloadedMaps.iterator();
		while (it.hasNext()) {
			TrackFileInfo entry = (TrackFileInfo) it.next();
			if (!activity.containsChildKey(snapshot, "downloaded_maps", entry.code)) {
				// A downloaded map that is no longer listed loses both its image, located by
				// MapImageFilter, and its .xml file.
				File file = new File(dataDir, "/gpsorienteering/mapids/" + new MapImageFilter(entry.code).findMapFile(activity));
				if (file.exists())
					file.delete();
				File xmlFile = new File(dataDir, "/gpsorienteering/mapids/" + entry.code + ".xml");
				if (xmlFile.exists())
					xmlFile.delete();
				it.remove();
				filesRemoved = true;
				storeChanged = true;
			}
		}
		SuffixFilter xmlFilter = new SuffixFilter("xml");
		String[] mapFiles = new File(dataDir + "/gpsorienteering/mapids").list(xmlFilter);
		if (mapFiles != null) {
			for (int i = 0; i < mapFiles.length; i++) {
				String mapId = RaceUtils.stripExtension(mapFiles[i]);
				// An unlisted map .xml is deleted only when MapCalibration reports it as
				// calibrated; its image file is left in place.
				if (!activity.containsChildKey(snapshot, "private_maps", mapId)
						&& !activity.containsChildKey(snapshot, "downloaded_maps", mapId)
						&& !sfStore.hasPrivateItem(mapId)) {
					MapCalibration mapInfo = new MapCalibration(activity.getApplicationContext());
					mapInfo.loadFile(RaceUtils.stripExtension(mapFiles[i]));
					if (mapInfo.isCalibrated()) {
						File file = new File(dataDir, "/gpsorienteering/mapids/" + mapFiles[i]);
						if (file.exists()) {
							file.delete();
							filesRemoved = true;
						}
					}
				}
			}
		}
		// As with maps, uploaded results only leave the store here.
		it = sfStore.uploadedResults.iterator();
		while (it.hasNext()) {
			if (!activity.containsChildKey(snapshot, "published_results", ((TrackFileInfo) it.next()).code)) {
				it.remove();
				storeChanged = true;
			}
		}
		SuffixFilter resultFilter = new SuffixFilter("gpx");
		String[] resultFiles = new File(dataDir + "/gpsorienteering/result").list(resultFilter);
		if (resultFiles != null) {
			for (int i = 0; i < resultFiles.length; i++) {
				// Names too short to contain a code give "--------", which fails the pattern, so
				// those files are kept.
				String resultCode = activity.extractResultCode(resultFiles[i]);
				// Only results named with an 8-character code are removed
				if (!activity.containsChildKey(snapshot, "private_results", resultCode)
						&& !sfStore.hasPrivateItem(resultCode)
						&& Pattern.compile("^[A-Za-z0-9]{8}$").matcher(resultCode).find()) {
					File file = new File(dataDir, "/gpsorienteering/result/" + resultFiles[i]);
					if (file.exists()) {
						file.delete();
						filesRemoved = true;
					}
				}
			}
		}
		if (storeChanged)
			sfStore.save(activity.getApplicationContext());
		if (filesRemoved)
			activity.setResult(219);
	}

	/**
	 * Deletes every .gpx file in the courses and result directories and every file
	 * MapImageFilter("") accepts in mapids, together with its same-named .xml. It then replaces
	 * the store lists assigned below with empty ones and saves the store. It needs only a Context,
	 * so no activity instance is required.
	 */
	public static void clearLocalFiles(Context ctx) {
		File dataDir = ctx.getFilesDir();
		String [] files;
		File file;
		SuffixFilter filter = new SuffixFilter("gpx");
		file = new File(dataDir + "/gpsorienteering/courses");
		files = file.list(filter);
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				file = new File(dataDir, (new StringBuilder("/gpsorienteering/courses/")).append(files[i]).toString());
				if (file.exists())
					file.delete();
			}
		filter = new SuffixFilter("gpx");
		file = new File(dataDir + "/gpsorienteering/result");
		files = file.list(filter);
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				file = new File(dataDir, (new StringBuilder("/gpsorienteering/result/")).append(files[i]).toString());
				if (file.exists())
					file.delete();
			}
		MapImageFilter fIdFilter = new MapImageFilter("");
		file = new File(dataDir + "/gpsorienteering/mapids");
		files = file.list(fIdFilter);
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				file = new File(dataDir, (new StringBuilder("/gpsorienteering/mapids/")).append(files[i]).toString());
				if (file.exists())
					file.delete();
				// The .xml is found from the image's name, so an .xml file without a matching
				// image stays.
				file = new File(dataDir, (new StringBuilder("/gpsorienteering/mapids/")).append(RaceUtils.stripExtension(files[i])).append(".xml").toString());
				if (file.exists())
					file.delete();
			}
		SharedFilesStore sfStore = new SharedFilesStore(ctx);
		sfStore.uploadedMaps = new Vector();
		sfStore.uploadedCourses = new Vector();
		sfStore.uploadedResults = new Vector();
		sfStore.downloadedMaps = new Vector();
		sfStore.downloadedCourses = new Vector();
		sfStore.downloadedResults = new Vector();
		sfStore.askedForUpload = new Vector();
		sfStore.askedForDownload = new Vector();
		sfStore.skipList = new Vector();
		sfStore.privateItemsToUpload = new Vector();
		sfStore.save(ctx);
	}
}
