/*
 * Shows one stored result as a table of legs and offers publishing, the profile, deletion and the
 * leaderboard. onCreate reads the resultfile and courseid extras. It then either loads the local
 * file at once or first starts FileDownloadActivity with request 12, whose 219 answer leads to
 * loadResult. loadResult builds a RaceResult and hands it to showResult, which fills idCode,
 * resultExtra, hasCourseSource, totalTime and deleteFromServer; the publish button, the menu and
 * the dialog listeners read these fields afterwards. Deletion ends in deleteResult, which answers
 * 219 to the caller.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import app.scanner.util.RaceUtils;

/**
 * One result: its time per control and totals, with publish, profile and delete.
 */
public class ResultTableActivity extends AppCompatActivity implements UploadCallback {
    String resultFile;
    String courseId;
    /**
     * Stays empty until showResult copies the result id into it, using "" when the result has
     * none.
     */
    String idCode = "";
    String resultExtra = "";
    /**
     * True when this result is on the server under its id. It is set by showResult from the
     * shared-files store and by a successful upload.
     */
    boolean deleteFromServer = false;
    long totalTime = 0;
    String fullTitle = "";
    /**
     * Name of the punches-only file written for an upload. onUploadDone deletes that file and
     * resets this to "", so the file is deleted only once.
     */
    String pendingFileName = "";
    /**
     * Null until loadResult runs; showResult reads from it only after loadResult has checked that
     * there is no error.
     */
    RaceResult resultData = null;
    /**
     * These three listeners are built with the activity itself, and the publish click listener
     * hands them to its dialogs.
     */
    DialogInterface.OnClickListener completeResultListener = new ResultExportListener(this);
    DialogInterface.OnClickListener punchesOnlyListener = new ResultSaveGpxListener(this);
    DialogInterface.OnClickListener loginListener = new UserAccountLaunchListener(this);
    private Button publishButton = null;
    /**
     * Set by showResult. onPrepareOptionsMenu uses it to show the leaderboard item only when the
     * result names a course source.
     */
    private boolean hasCourseSource = false;

    // Up leaves the screen as Back does.
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras. resultfile is the file name with its .gpx
        // extension, which is stripped again when a download is requested.
        Bundle b = getIntent().getExtras();
        resultFile = b.getString("resultfile");
        courseId = b.getString("courseid");

        setContentView(R.layout.result_table);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        publishButton = (Button) findViewById(R.id.result_publish);
        publishButton.setOnClickListener(new ResultTablePublishClickListener(this));
        findViewById(R.id.result_profile).setOnClickListener(new ResultProfileClickListener(this));

        // A result of the course's list that is only online is fetched first (FileDownloadActivity
        // saves it as result/<id>.gpx and answers 219).
        if (new File(getFilesDir() + "/gpsorienteering/result", resultFile).exists()) {
            loadResult();
        } else {
            Intent intent = new Intent(this, FileDownloadActivity.class);
            intent.putExtra("itemtype", 12);
            intent.putExtra("resultid", RaceUtils.stripExtension(resultFile));
            intent.putExtra("courseid", courseId);
            startActivityForResult(intent, 12);
        }
    }

    /**
     * loaded stays false when RaceResult reports an error or when any step throws. In both cases
     * the non-cancellable dialog below, whose button runs ResultCancelListener, is shown.
     */
    private void loadResult() {
        boolean loaded = false;
        try {
            resultData = new RaceResult();
            resultData.loadResult(this, resultFile);
            if (!resultData.hasError()) {
                showResult(getIntent().getBooleanExtra("aborted", false));
                loaded = true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        if (!loaded) {
            // A file that cannot be read is of no use here: say so and close.
            new AlertDialog.Builder(this).setTitle(R.string.corrupt_file).setMessage(resultFile)
                    .setPositiveButton(R.string.ok, new ResultCancelListener(this)).setCancelable(false).show();
        }
    }

    private void showResult(boolean aborted) {
        idCode = resultData.getResultId() == null ? "" : resultData.getResultId();
        resultExtra = resultData.getIdAtCourseSource();
        hasCourseSource = !resultData.getCourseSource().equals("");
        totalTime = resultData.getTotalTime();
        fullTitle = resultData.getTrackName();
        setTitle(fullTitle);

        // Only a result this user published is on the server under its id.
        DownloadStatus status = new SharedFilesStore(getApplicationContext()).findResult(RaceUtils.stripExtension(resultFile));
        deleteFromServer = status != null && !status.downloaded;

        String info = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(resultData.getStartTime()));
        // A status of 2 in the file marks the result aborted even when the intent's aborted extra
        // is false.
        if (aborted || resultData.getStatus() == 2) {
            info += "  " + getString(R.string.race_aborted);
        }
        ((TextView) findViewById(R.id.result_name)).setText(resultData.getUsername());
        ((TextView) findViewById(R.id.result_info)).setText(info);

        // One row per control after the start: the leg's time, the time so far, the leg's
        // distance and the marks for a manual (M) or forced (F) punch and a pause (P).
        TableLayout table = (TableLayout) findViewById(R.id.result_splits);
        addRow(table, "", getString(R.string.time), getString(R.string.results_total_time), getString(R.string.results_distance), "");
        // Control 0 is the start, so control i is paired with run i - 1, and n controls give n - 1
        // rows. With controls start, A and B and leg times of 60 s and 90 s, the rows are "1 A"
        // with 60 s and a total of 60 s, then "2 B" with 90 s and a total of 150 s.
        Vector controls = resultData.getControls();
        long sum = 0;
        for (int i = 1; i < controls.size(); i++) {
            RunResult run = resultData.getControl(i - 1);
            ControlPoint cp = (ControlPoint) controls.elementAt(i);
            sum += run.getTotalTime();
            String marks = (run.manualPunch ? "M" : "") + (run.forcedPunch ? "F" : "") + (run.countPausedLegs() > 0 ? "P" : "");
            addRow(table, i + " " + cp.getName(), ResultForOneCourseTableActivity.formatTime(run.getTotalTime()), ResultForOneCourseTableActivity.formatTime(sum),
                    Integer.toString((int) run.getTotalDistance()) + " m", marks);
        }

        String totals = getString(R.string.time) + ": " + ResultForOneCourseTableActivity.formatTime(resultData.getTotalDuration())
                + "\n" + getString(R.string.results_distance) + ": " + Integer.toString((int) resultData.getTotalDistance()) + " m";
        // Race type 2 also shows a score, which is read by parsing the result file through
        // ResultCache, not from resultData.
        if (resultData.getRaceType() == 2) {
            totals += "\n" + getString(R.string.score) + ": " + new ResultCache(this).parseResult(resultFile).score;
        }
        ((TextView) findViewById(R.id.result_totals)).setText(totals);

        updatePublishVisibility();
    }

    /**
     * Each string becomes one TextView cell with 16 pixels of right padding. The header and every
     * data row pass five cells, so the columns line up.
     */
    private void addRow(TableLayout table, String... cells) {
        TableRow row = new TableRow(this);
        for (String cell : cells) {
            TextView text = new TextView(this);
            text.setPadding(0, 0, 16, 0);
            text.setText(cell);
            row.addView(text);
        }
        table.addView(row);
    }

    /**
     * Called after showResult and after each upload, so the button follows what the store
     * currently knows about idCode.
     */
    private void updatePublishVisibility() {
        if (new SharedFilesStore(getApplicationContext()).isResultKnown(idCode)) {
            publishButton.setVisibility(View.GONE);
        } else {
            publishButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item ids 1 and 2 are the ones onPrepareOptionsMenu and onOptionsItemSelected test for;
     * changing one means changing all three.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.delete);
        menu.add(0, 2, 0, R.string.results_leaderboard);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(2).setVisible(hasCourseSource);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.results_confirm_delete)
                        .setPositiveButton(R.string.ok, new ResultDeleteListener(this))
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            case 2:
                new AlertDialog.Builder(this).setTitle(R.string.results_leaderboard).setMessage(R.string.results_open_leaderboard)
                        .setPositiveButton(R.string.ok, new LeaderboardOpenListener(this))
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The server copy is gone (FileDeleteOnServerActivity answers 219); the local one follows.
        if (requestCode == 50 && resultCode == 219) {
            deleteResult();
        }
        // A download (request 12) that does not answer 219 closes the screen, because there is no
        // local file to show.
        if (requestCode == 12) {
            if (resultCode == 219) {
                loadResult();
            } else {
                finish();
            }
        }
    }

    /**
     * Deletes the local result file, marks the result list for a reload and closes with 219, so
     * the course's result list reloads too. The cache drops the entry on its next load.
     */
    void deleteResult() {
        new File(getFilesDir() + "/gpsorienteering/result", resultFile).delete();
        markResultsChanged();
        setResult(219);
        finish();
    }

    /**
     * commit writes the flag synchronously, so it is stored before deleteResult calls finish.
     */
    private void markResultsChanged() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("refresh_fragment_results", true);
        editor.commit();
    }

    /**
     * Runs after a publish attempt whether or not it succeeded. The temporary file is deleted in
     * every case, while only success marks the result as published and flags the result list for a
     * reload.
     */
    @Override
    public void onUploadDone(String id, boolean success, String message) {
        // The punches-only file was only written for the upload.
        if (!pendingFileName.equals("")) {
            new File(getFilesDir() + "/gpsorienteering/result", pendingFileName).delete();
            pendingFileName = "";
        }
        if (success) {
            deleteFromServer = true;
            markResultsChanged();
        }
        updatePublishVisibility();
    }
}
