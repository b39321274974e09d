/*
 * Downloads one item of the type chosen by the launching intent (map, course or course results,
 * going by the titles it sets) from a code the user types or an id passed in the extras, shows
 * progress and records successful downloads under the user's database node. onCreate checks
 * network, login and server before wiring the UI, and when an id arrives in the extras it hides
 * the input and presses the submit button itself. startDownload fills the items queue and drives
 * downloadNext, which hands each item to CourseDownloader with this activity as the
 * DownloadCallback. onComplete records the outcome and calls downloadNext again, so the queue
 * advances one item per completion. When the queue is empty, an error dialog or finish ends the
 * screen, unless the run was cancelled.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Vector;

import app.scanner.util.RaceUtils;

public class FileDownloadActivity extends Activity implements DownloadCallback
{
  EditText codeInput = null;
  private Button submitButton = null;
  private TextView helpText = null;
  private TextView helpText2 = null;

  /**
   * Created only in startDownload when the activity is not finishing, so every later use checks it
   * for null first.
   */
  ProgressDialog progressDialog = null;
  /**
   * When true, the end of the queue only dismisses the dialog and neither shows an error nor
   * finishes.
   */
  boolean cancelled = false;
  private String progressMessage = "";
  /**
   * Passed to every download, but only the results type (12) fills it from the extras; otherwise
   * it stays empty.
   */
  private String courseId = "";

  String code = "";
  /**
   * Queue position: downloadNext reads items at index while index < total, so total must equal
   * items.size() when a run starts.
   */
  int total = 1;
  Vector items = new Vector();
  int index = 0;
  /**
   * Holds only the most recent failure message; null at the end of the queue means no item
   * reported a failure.
   */
  String errorMessage = null;
  int itemType;
  /**
   * Replaced with the signed-in user's uid in onCreate; it becomes part of the database paths read
   * in startDownload and written in onComplete.
   */
  String userId = "undefined";
  DatabaseReference dbRef = null;
  ValueEventListener dbListener = null;
  private boolean thirdPartySource = false;
  boolean published = false;

  private DialogInterface.OnClickListener okListener = new FileDownloadCloseListener(this);
  View.OnClickListener submitListener = new EnterCodeClickListener(this);
  DialogInterface.OnCancelListener cancelListener = new DownloadCancelListener(this);

  /**
   * Resets the error and the queue before each run so that a second submit does not replay an
   * earlier result.
   */
  void startDownload()
  {
    if (!isFinishing())
    {
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(getString(R.string.connecting));
      progressDialog.setOnCancelListener(cancelListener);
      progressDialog.show();
    }
    errorMessage = null;
    items = new Vector();
    // For courses (8) nothing is queued here and total and index are not set; the listener on the
    // user's published-courses node handles the next step.
    if (itemType == 8)
    {
      // Courses: listen to the user's published courses first
      dbRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference("users/" + userId + "/resources/published_courses");
      dbListener = new FileDownloadCallback(this);
      dbRef.addValueEventListener(dbListener);
    }
    else
    {
      // Any other type queues the single code, so total becomes 1 and the progress text carries no
      // counter.
      items.add(code);
      total = items.size();
      index = 0;
      downloadNext();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_download);
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();

    // Each failed precondition shows a toast and finishes before any view gets a listener.
    if (!NetworkUtils.isNetworkAvailable(this))
    {
      Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
      finish();
    }
    else
    {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      if (user == null)
      {
        Toast.makeText(getApplicationContext(), getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
        finish();
      }
      else
      {
        userId = user.getUid();

        if (!NetworkUtils.isServerAvailable())
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
          finish();
        }
        else
        {
          submitButton = (Button)findViewById(R.id.submit_request);
          submitButton.setOnClickListener(submitListener);
          codeInput = (EditText)findViewById(R.id.identification_code);
          helpText = (TextView)findViewById(R.id.help_text);
          helpText.setVisibility(View.GONE);
          helpText2 = (TextView)findViewById(R.id.help_text2);
          helpText2.setVisibility(View.GONE);
          // The extras are read only after every check passes; itemType picks the title, the
          // progress text and which extra holds a preset id.
          itemType = bundle.getInt("itemtype");

          if (bundle.containsKey("published"))
          {
            published = bundle.getBoolean("published");
          }
          if (bundle.containsKey("source_3rd_party"))
          {
            thirdPartySource = bundle.getBoolean("source_3rd_party");
          }
          if (bundle.containsKey("show_help"))
          {
            boolean show = bundle.getBoolean("show_help");
            if (show)
            {
              helpText.setVisibility(View.VISIBLE);
              helpText2.setVisibility(View.VISIBLE);
            }
          }
          switch(itemType)
          {
            case 4:
              setTitle(R.string.download_map);
              progressMessage = getString(R.string.downloading_map);
              String mapId = bundle.getString("mapid");
              // A non-empty preset id skips manual entry: it is written into the hidden input, and
              // performClick fires submitListener as if the button had been tapped.
              if (mapId.length() > 0)
              {
                ((TextView)findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
                codeInput.setVisibility(View.INVISIBLE);
                codeInput.setText(mapId);
                submitButton.setVisibility(View.INVISIBLE);
                submitButton.performClick();
              }
              break;
            case 8:
              setTitle(R.string.add_course);
              progressMessage = getString(R.string.downloading_course);
              // This local shadows the field, so the courseId that downloadNext passes on stays
              // empty for courses.
              String courseId = bundle.getString("courseid");
              if (courseId.length() > 0)
              {
                ((TextView)findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
                codeInput.setVisibility(View.INVISIBLE);
                codeInput.setText(courseId);
                submitButton.setVisibility(View.INVISIBLE);
                submitButton.performClick();
              }
              break;
            case 12:
              setTitle(R.string.download_courseresults);
              progressMessage = getString(R.string.downloading_courseresults);
              String resultId = bundle.getString("resultid");
              // Results also need the course they belong to; this writes the field that
              // downloadNext forwards to the downloader.
              this.courseId = bundle.getString("courseid");
              if (resultId.length() > 0)
              {
                ((TextView)findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
                codeInput.setVisibility(View.INVISIBLE);
                codeInput.setText(resultId);
                submitButton.setVisibility(View.INVISIBLE);
                submitButton.performClick();
              }
              break;
          }
        }
      }
    }
  }  

  protected void onPause()
  {
    super.onPause();
    // The dialog goes away whenever the screen leaves the foreground; downloadNext touches it only
    // behind the null and isFinishing checks.
    if (progressDialog != null)
    {
      progressDialog.dismiss();
    }
  }

  public void onStop()
  {
    super.onStop();
    // Detaches the published-courses listener so no further snapshots reach this screen after it
    // stops.
    if ((dbRef != null) && (dbListener != null))
    {
      dbRef.removeEventListener(dbListener);
    }
  }

  @Override
  public void onComplete(String firebaseStorageKey, boolean ok, String message)
  {
    if (ok)
    {
      if (itemType == 8)
      {
        Intent intent = new Intent();
        intent.putExtra("code", this.code);
        // Result code 219 together with the entered code tells the caller a download happened; it
        // is set on each success, so one success among failures still reports it.
        setResult(219, intent);
        String addText = RaceUtils.stripTrailingParens(message);
        String text = getString(R.string.course) + " " + addText + " " + getString(R.string.downloaded_now);
        // The stripped name is stored under downloaded_courses keyed by the storage key, so
        // downloading the same item again overwrites its entry.
        DatabaseReference connectRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("users").child(userId).child("resources").child("downloaded_courses").child(firebaseStorageKey);
        connectRef.setValue(addText);
      }
      else if (itemType == 4)
      {
        Intent intent = new Intent();
        intent.putExtra("code", this.code);
        setResult(219, intent);
        String text = getString(R.string.map) + " " + message + " " + getString(R.string.downloaded_now);
        DatabaseReference connectRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("users").child(userId).child("resources").child("downloaded_maps").child(firebaseStorageKey);
        // Maps store the message unchanged under downloaded_maps, keyed the same way.
        connectRef.setValue(message);
      }
      else
      {
        setResult(219);
      }
    }
    else
    {
      errorMessage = message;
    }
    // Runs after success and failure alike, so one failed item does not stop the rest of the
    // queue.
    downloadNext();
  }

  final void downloadNext()
  {
    // index is advanced before download() starts, so the next onComplete moves on to the following
    // item.
    if (index < total)
    {
      String item = (String)items.elementAt(index);
      index += 1;
      int showIndex = index;
      String message = progressMessage;
      // With several items a counter is appended: for the second of three, a progress text P
      // becomes "P 2(3)".
      if (total > 1)
      {
        StringBuilder sb = new StringBuilder(progressMessage);
        sb.append(" ");
        sb.append(Integer.toString(showIndex)).append("(").append(Integer.toString(total)).append(")");
        message = sb.toString();
      }
      if (!isFinishing())
      {
        if (progressDialog != null)
        {
          progressDialog.setMessage(message);
        }
      }
      // This activity serves as both the context and the callback; the remaining arguments come
      // straight from the fields.
      new CourseDownloader().download(this, this, false, itemType, item, courseId, published, thirdPartySource);
    }
    else
    {
      if (!isFinishing())
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }
      }
      // A clean run finishes the activity, while a failed one shows the last error in a dialog
      // that cannot be dismissed without pressing OK, which goes to okListener.
      if (!cancelled)
      {
        if (errorMessage != null)
        {
          if (!isFinishing())
          {
            AlertDialog.Builder mb = new AlertDialog.Builder(this);
            mb.setTitle(R.string.download_failed)
              .setMessage(errorMessage)
              .setNeutralButton("OK", okListener)
              .setCancelable(false)
              .show();
          }
        }
        else
        {
          if (!isFinishing())
          {
            finish();
          }
        }
      }
    }
  }
}
