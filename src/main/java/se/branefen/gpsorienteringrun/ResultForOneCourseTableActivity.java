/*
 * Shows the results recorded for one course, with a summary of the user's own result above a
 * ranked list. reloadResults builds a new ResultLoader, takes the entry with the latest start time
 * as the selection and sets the publish button. It then calls refreshViews, which sorts the
 * results, turns each into a row map and binds those rows to the summary views and the list.
 * refresh and onResume only rebuild the views from the loader and selection already held, so
 * reloadResults must have run first. The listener objects get this activity and share its
 * non-private fields, such as results, selectedIndex and pendingDeleteFile.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import app.scanner.util.RaceUtils;

public class ResultForOneCourseTableActivity extends AppCompatActivity implements Refreshable, UploadCallback {
    private ListView resultList = null;
    private TableLayout resultTable = null;
    private TextView userNameView = null;
    private TextView startTimeView = null;
    private TextView placeView = null;
    private TextView timeView = null;
    private TextView scoreView = null;
    private TextView detailsView = null;
    private Button publishButton = null;
    private TextView publishSpacerView = null;
    /**
     * One HashMap per result, built by refreshViews in the same order as the sorted results, so a
     * list position is also an index into results.
     */
    private ArrayList rows = new ArrayList();
    /**
     * ResultEntry objects for this course; replaced by reloadResults and refresh, then sorted in
     * place by refreshViews.
     */
    Vector results = new Vector();
    /**
     * resultId of the selected entry; the empty string means the course has no result to select.
     */
    String selectedId = "";
    String selectedResultFile = "";
    /**
     * When non-empty, onUploadDone deletes this file from the result directory and clears the
     * field.
     */
    String pendingDeleteFile = "";
    /**
     * Position of the selected entry in the sorted results, or -1 when selectedId is empty.
     */
    int selectedIndex = 0;
    private ResultLoader resultLoader = null;
    String courseId;
    private String courseName;
    /**
     * The value 2 picks the rogaining layouts, whose rows also show a score column.
     */
    int raceType = 0;
    AdapterView.OnItemClickListener itemClickListener = new ResultCourseItemClickListener( this );
    private View.OnClickListener publishClickListener = new PublishResultClickListener(this );
    DialogInterface.OnClickListener completeResultListener = new ResultDialogListener( this );
    DialogInterface.OnClickListener punchesOnlyListener = new ResultUploadListener( this );

    View.OnClickListener detailsClickListener = new ResultForOneCourseTableClickListener( this );

    // Up leaves the screen as Back does.
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // The starting intent must carry extras, because the bundle is used without a null check.
        courseId = b.getString("courseid");
        courseName = b.getString("coursename");
        raceType = b.getInt("racetype");
        b.getInt("nbCheckpoints");
        b.getInt("courselength");

        // Both layouts must define every view id looked up below, since listeners are set on those
        // views without null checks.
        if (raceType == 2) {
            setContentView(R.layout.course_rogain_result_table);
        } else {
            setContentView(R.layout.course_result_table);
        }

        // The theme must supply an action bar, as it is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        resultList = (ListView)findViewById(R.id.courseresultlist);
        resultList.setOnItemClickListener( itemClickListener);
        
        resultTable = (TableLayout) findViewById(R.id.table1);
        userNameView = (TextView) findViewById(R.id.username);
        startTimeView = (TextView) findViewById(R.id.starttime);    
        placeView = (TextView) findViewById(R.id.place);
        timeView = (TextView) findViewById(R.id.time);
        scoreView = (TextView) findViewById(R.id.score);
        detailsView = (TextView) findViewById(R.id.details);
        detailsView.setOnClickListener(detailsClickListener);
        publishButton = (Button) findViewById(R.id.publish);
        publishButton.setOnClickListener( publishClickListener);
        publishSpacerView = (TextView) findViewById(R.id.spacer);
        
        setTitle(courseName);

        // reloadResults creates resultLoader, which refresh needs later.
        reloadResults();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both items go in group 2 so that onPrepareOptionsMenu can show or hide them together.
        menu.add( 2, Menu.FIRST + 2, Menu.NONE, R.string.show_on_web ); 
        menu.add( 2, Menu.FIRST + 3, Menu.NONE, R.string.share_weblink ); 

        return true;
    }
    


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch ( item.getItemId() ) {	
        case Menu.FIRST + 2:
            // Launch Browser
            String link = "https://courses.example/?coursecode=" + courseId;
            Intent linkIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
            startActivity( linkIntent );
            break;
        case Menu.FIRST + 3:
            Intent shareLinkIntent = new Intent();
            shareLinkIntent.setAction(Intent.ACTION_SEND);
            shareLinkIntent.putExtra(Intent.EXTRA_TEXT, "https://courses.example/?coursecode=" + courseId);
            shareLinkIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareLinkIntent, getResources().getText(R.string.share_weblink_msg)));

            break;
        default:
            return super.onOptionsItemSelected( item);
        
        }
        return true;
    }
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

        SharedFilesStore usedEntries = new SharedFilesStore( getApplicationContext() );

		// Runs before each menu display, so the web items show only while SharedFilesStore knows
		// this course.
		if (usedEntries.isCourseKnown(courseId)) {
			menu.setGroupVisible(2, true);
		} else {
			menu.setGroupVisible(2, false);
		}

		return true;
	}


    /**
     * index refers to the sorted results, which match the list positions. Request code 3 makes
     * onActivityResult reload when the detail screen returns 219.
     */
    final void openResultDetail( int index) {
        
        Intent intent = new Intent( this, ResultTableActivity.class);
        
        Bundle b = new Bundle();
        b.putString("resultfile", ((ResultEntry)results.get( index)).fileName);
        b.putString("courseid", ((ResultEntry)results.get( index)).courseId);
        if( ((ResultEntry)results.get( index)).aborted ) {
            b.putBoolean("aborted", true);
        }

        intent.putExtras( b);
        startActivityForResult(intent, 3);
         
    }

    /**
     * Splits whole seconds into minutes and two-digit seconds, dropping leftover milliseconds and
     * never wrapping into hours: 125500 ms gives 125 s, then "2:05", and 3725000 ms gives "62:05".
     */
    static String formatTime( long milliseconds_total) {
        long seconds_total = milliseconds_total / 1000;
        long seconds = seconds_total % 60;
        long minutes_total =  seconds_total / 60;
        
        NumberFormat f = new DecimalFormat("00");
        
        return Integer.toString((int)minutes_total) + ":" + f.format(seconds);

    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only result code 219 from the detail screen (request 3) causes a reload; other codes
		// leave the list as it is.
		if (resultCode == 219) {
			switch (requestCode) {

			case 3:
				reloadResults();
				break;
			default:
				break;
			}
		}

	}

    /**
     * Gets a fresh loader and result set each time, resets the selection and publish state, then
     * redraws.
     */
    private void reloadResults() {
        
        rows.clear();
        
        resultLoader = new ResultLoader( this, this, courseId);
        
        results = resultLoader.getSortedResults();
        
        // Select the entry with the latest start time
        if( results.size() > 0) {
            
            int latest = 0;
            
            for( int i = 0; i < results.size(); i++) {
            
                // The strict comparison keeps the earlier index on equal start times, so the first
                // entry with the latest time is chosen.
                if( ((ResultEntry)results.get( i)).startTime.compareTo( ((ResultEntry)results.get(latest)).startTime) > 0 ) {
                    latest = i;
                }
            
            }
            
            selectedId = ((ResultEntry)results.get(latest)).resultId; 
            
        
        } else {
            
            selectedId = "";
            
        }
        
        // Remember result filename for selected entry
        
        selectedResultFile = ""; 
        
        // Looks up the file of the selected id; if the id appears twice, the last match wins.
        if( !selectedId.equals("")) {
            for( int i = 0; i < results.size(); i++){
                
                if( ((ResultEntry)results.get(i)).resultId.equals(selectedId)) {
                    selectedResultFile = ((ResultEntry)results.get(i)).fileName;
                }
                
            }            
            
        }
        
        // Runs before refreshViews because the publish check uses only selectedId, not the views.
        updatePublishVisibility();
            
       refreshViews();

    }
    
    private void refreshViews() {
        
        // Sorting again here keeps refresh and onResume consistent with reloadResults.
        Collections.sort( results, new ResultComparator());

        rows.clear();
        // place grows for every row, DNF and DSQ included, so with DSQ in second position the next
        // finisher shows place 3.
        int place = 1;

        for ( Iterator<ResultEntry> i = results.iterator(); i.hasNext(); ) {

            HashMap row = new HashMap();

            ResultEntry currentResult = (ResultEntry)i.next();
            
            row.put("name",  currentResult.username );
            if( currentResult.aborted ) {
                row.put("place",  "DNF" );
                row.put("result",  "---" );
                // A score in parentheses marks an entry that is not ranked.
                row.put("score",  "(" + Integer.toString(currentResult.score) + ")" );
            } else if( currentResult.forcedPunch == true) { // Not to be ranked
                row.put("place",  "DSQ" );
                row.put("result",  formatTime(currentResult.time) );
                row.put("score",  "(" + Integer.toString(currentResult.score) + ")" );
            } else {
                row.put("place", Integer.toString(place));
                row.put("result",  formatTime( currentResult.time));
                row.put("score", Integer.toString( currentResult.score));
            }
            
            // A forced punch outranks a manual punch, so an entry with both shows "F".
            if ( currentResult.forcedPunch ) {
                row.put("manual", "F");
            } else if( currentResult.manualPunch ) {
                row.put("manual", "M");                
            } else {
                row.put("manual", "");
            }

            if ( currentResult.pausedRace ) {
                row.put("paused", "P");
            } else {
                row.put("paused", "");
            }
            
            if ( currentResult.usedSupport ) {
                row.put("support", "S");
            } else {
                row.put("support", "");
            }

            row.put("starttime", currentResult.startTime);

            rows.add(row);
            place++;
        }

        // selectedId is not recomputed here, so after refresh it may be missing from the new
        // results; selectedIndex then stays 0 and the first row is shown as the user's.
        if( selectedId.equals("")) {
            selectedIndex = -1;
        } else {
            selectedIndex = 0;
        
            for( int i = 0; i < results.size(); i++) {
            
                if( ((ResultEntry)results.get( i)).resultId.equals(selectedId)) {
                    selectedIndex = i;
                }            
            }
        
        }

        // With no selection the summary table is hidden and the name view shows the no-result
        // message.
        if (selectedIndex == -1) {
            resultTable.setVisibility(View.GONE);
            userNameView.setText(R.string.you_have_no_result_yet);
        } else {
            resultTable.setVisibility(View.VISIBLE);
            // The summary reads the row built above rather than the ResultEntry, so it shows the
            // same place and time text as the list.
            userNameView.setText((CharSequence) ((HashMap)rows.get(selectedIndex)).get("name"));
            placeView.setText(getString(R.string.place) + ": " + (String) ((HashMap) rows.get(selectedIndex)).get("place"));
            startTimeView.setText((CharSequence)((HashMap)rows.get(selectedIndex)).get("starttime")); 
            timeView.setText((getString(R.string.time) + ": " + (String) ((HashMap) rows.get(selectedIndex)).get("result")));
            scoreView.setText((getString(R.string.score) + ": " + (String)((HashMap) rows.get(selectedIndex)).get("score")));
            
        }
        
        // Each key in the string array is shown in the view id at the same position.
        if( raceType == 2) { 
            SimpleAdapter notes = new SimpleAdapter( this, rows, R.layout.course_rogain_result_row, 
                    new String[] { "place", "name", "score", "result" , "manual", "paused", "support", "starttime" }, new int[] {R.id.PLACE, R.id.NAME, R.id.SCORE, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED, R.id.USED_SUPPORT, R.id.START_TIME });
            resultList.setAdapter(notes);
        } else {
            SimpleAdapter notes = new SimpleAdapter( this, rows, R.layout.course_result_row, 
                    new String[] { "place", "name", "result" , "manual", "paused", "support", "starttime" }, new int[] {R.id.PLACE, R.id.NAME, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED, R.id.USED_SUPPORT, R.id.START_TIME });
            resultList.setAdapter(notes);
        }

                
    }

    private void updatePublishVisibility() {
        
        // User status 1 may always publish; user status 2 only when the course is on the web
        // and the selected result is neither published nor pending
        int userStatus = RaceUtils.getUserStatus();
        
        SharedFilesStore usedEntries = new SharedFilesStore( getApplicationContext() );

        // userStatus 1 passes the check alone; the other tests apply only to status 2.
        if( (usedEntries.isCourseKnown(courseId) &&
                (!selectedId.equals("")) &&
                (!usedEntries.isResultKnown(selectedId)) &&
                (!usedEntries.hasPrivateItem(selectedId)) &&
                (userStatus == 2)) ||
                (userStatus == 1) ){
            // Exactly one of the publish button and the spacer is visible at a time.
            publishButton.setVisibility(View.VISIBLE);
            publishSpacerView.setVisibility(View.GONE);
        } else {
            publishButton.setVisibility(View.GONE);
            publishSpacerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        // Reuses the loader from the last reloadResults and leaves the selection and publish
        // button as they are.
        results = resultLoader.getSortedResults();

        refreshViews();
	}

    @Override
    public void onUploadDone( String resultFileName, boolean success, String course) {
        // The pending file is deleted whatever the upload outcome, and the return value of delete
        // is ignored.
        if( !pendingDeleteFile.equals("")) {
        
            File baseDirectory = this.getFilesDir();
            // Same result folder under the app's files directory that the file names refer to.
            File courseDir = new File( baseDirectory, "/gpsorienteering/result");
            File fileToDelete = new File( courseDir, pendingDeleteFile);
            fileToDelete.delete();
            pendingDeleteFile = "";            
        }   
        // The main result list shows the published mark after its next reload.
        if( success) {
            // commit writes the flag synchronously, so it is stored before this method returns.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("refresh_fragment_results", true).commit();
        }
        // Rechecks the button because SharedFilesStore may now know the uploaded result.
        updatePublishVisibility();
    }

    @Override

    public void onResume() {
        
        // Redraws from the results already held, without reloading from the loader.
        refreshViews();
                
        super.onResume();
        
    }

}
