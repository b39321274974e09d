package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import app.common.util.text.StringUtils;
import app.scanner.util.RaceUtils;

/**
 * Splash screen. It creates the folder tree, renames older files, clears temporary files, then
 * watches the system database node before moving on.
 */
public class GpsOrienteringMain extends Activity
{
  private DatabaseReference dbRef = null;
  private ValueEventListener dbListener = null;
  
  DialogInterface.OnClickListener exitListener = new RetryClickListener(this);
  DialogInterface.OnClickListener fatalErrorListener = new ExitOnClickListener(this);
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (dbRef != null && dbListener != null) dbRef.removeEventListener(dbListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);

    boolean ok = true;
    String error = "";
    
    File filesDir = this.getFilesDir();
    // Each folder is only tried if the previous one exists. error is set before the mkdirs result
    // is known, but it is only shown when ok ends false. By then it names the failing step: 200
    // for an unwritable files dir, 201–206 per folder.
    if (filesDir.canWrite())
    {
      //
      // Initial setup, directories etc.
      //
      String subpath = "/gpsorienteering";
      File subDir = new File(StringUtils.filePath(filesDir, subpath));
      ok = subDir.exists();
      if (!ok)
      {
        ok = subDir.mkdirs();
        error = "201";
      }
      if (ok)
      {
        subpath = "/gpsorienteering/courses";
        subDir = new File(StringUtils.filePath(filesDir, subpath));
        ok = subDir.exists();
        if (!ok)
        {
          ok = subDir.mkdirs();
          error = "202";
        }
      }
      if (ok)
      {
        subpath = "/gpsorienteering/result";
        subDir = new File(StringUtils.filePath(filesDir, subpath));
        ok = subDir.exists();
        if (!ok)
        {
          ok = subDir.mkdirs();
          error = "203";
        }
      }
      if (ok)
      {
        subpath = "/gpsorienteering/mapids";
        subDir = new File(StringUtils.filePath(filesDir, subpath));
        ok = subDir.exists();
        if (!ok)
        {
          ok = subDir.mkdirs();
          error = "204";
        }
      }
      if (ok)
      {
        subpath = "/gpsorienteering/export";
        subDir = new File(StringUtils.filePath(filesDir, subpath));
        ok = subDir.exists();
        if (!ok)
        {
          ok = subDir.mkdirs();
          error = "205";
        }
      }
      if (ok)
      {
        subpath = "/gpsorienteering/ongoing_races";
        subDir = new File(StringUtils.filePath(filesDir, subpath));
        ok = subDir.exists();
        if (!ok)
        {
          ok = subDir.mkdirs();
          error = "206";
        }
      }
    }
    else
    {
      ok = false;
      error = "200";
    }
    
    if (ok)
    {
      //
      // Convert gpx filenames to include course id
      //
      
      String SDcardDir;
      SuffixFilter mapFilter = new SuffixFilter("gpx");
      SDcardDir = getFilesDir() + "/gpsorienteering/courses";
      File mapDir = new File(SDcardDir);
      String [] fileList = mapDir.list(mapFilter); 
      if (fileList != null)
      {
        for (int k = 0; k < fileList.length; k++)
        {
          boolean hasPrefix = false;
          int nameLen = fileList[k].length();
          // Converted names end in '(' and ')' placed 14 and 5 characters from the end. Example:
          // "name(abcdefgh).gpx" has length 18, '(' at 4 and ')' at 13. Names without this shape
          // get the course id loaded from the file.
          if (nameLen >= 14)
          {
            if ((fileList[k].charAt(nameLen - 14) == '(') && (fileList[k].charAt(nameLen - 5) == ')'))
            {
              hasPrefix = true;
            }
          }
          if (!hasPrefix)
          {
            String mapName = RaceUtils.stripExtension(fileList[k]);
            Course crs = new Course("");
            crs.load(this, mapName);
            String courseId = crs.getCourseId();
            String suffixed = RaceUtils.gpxFileName(mapName, courseId);
            
            File source = new File(mapDir, suffixed);
            File dest = new File(mapDir, fileList[k]);
            dest.renameTo(source);
          } 
        }
      }      
      
      //
      // Re-save existing map calibrations, convert map image filenames to include map id
      //

      MapImageFilter imageFilter = new MapImageFilter("");
      SDcardDir = this.getFilesDir() + "/gpsorienteering/maps";
      mapDir = new File(SDcardDir);
      if (mapDir.exists())
      {
        fileList = mapDir.list(imageFilter); 
        if (fileList != null)
        {
          for (int k = 0; k < fileList.length; k++)
          {
            String calibName = RaceUtils.stripExtension(fileList[k]);
            // Takes the last 4 characters as the extension, dot included, e.g. ".jpg".
            String mapImageExt = fileList[k].substring(fileList[k].length() - 4);
            String completeCalibName = StringUtils.concat(calibName, ".xml");

            MapCalibration mapCal = new MapCalibration(this);
            
            String strFile = this.getFilesDir() + "/gpsorienteering/maps/" + fileList[k];
            File mapImageFile = new File(strFile);
            
            // Only images with a readable calibration xml are kept. The calibration is re-saved,
            // the image is moved to mapids/<mapId><ext>, and the old xml is deleted.
            boolean fileOk = mapCal.openMap(completeCalibName);

            if (fileOk)
            {
              mapCal.setMapName(calibName);
              mapCal.save(mapCal.getUser(), false);
              
              String mapId = mapCal.getMapId();

              String newImageFilePath = this.getFilesDir() + "/gpsorienteering/mapids/" + mapId + mapImageExt;
              File newImageFile = new File(newImageFilePath);
              if (mapImageFile.exists())
              {
                mapImageFile.renameTo(newImageFile);
              }
              String oldMapDataPath = this.getFilesDir() + "/gpsorienteering/maps/" + calibName + ".xml";
              File mapFile = new File(oldMapDataPath);
              mapFile.delete();
            }
            else
            {
              // no usable xml file, delete image file
              if (mapImageFile.exists())
              {
                mapImageFile.delete();
              }
            }
          }
        }
      }      
    }
    
    if (!ok)
    {
      AlertDialog.Builder md = new AlertDialog.Builder(this);
      md.setTitle(R.string.fatal_error)
        .setMessage(getString(R.string.make_folder_error) + error)
        .setNeutralButton("OK", fatalErrorListener)
        .show();
    }

    // Cleanup and the database check run only when setup succeeded; otherwise the fatal error
    // dialog is the only way on.
    if (ok)
    {
      //
      // Clean up: delete the result tracks of downloaded results in /result 
      //
      
      SharedFilesStore sfs = new SharedFilesStore(getApplicationContext());
      Vector fileVec = sfs.downloadedResults;
      if (!fileVec.isEmpty())
      {
        Iterator resultIter = fileVec.iterator();
        while (resultIter.hasNext())
        {
          TrackFileInfo tfi = (TrackFileInfo)resultIter.next();
          String strFile = tfi.title;
          // A title ending in "punchonly" maps to the same track file. Example: "abc123punchonly"
          // deletes "/gpsorienteering/result/abc123.gpx".
          if (strFile.endsWith("punchonly"))
          {
            int off = strFile.lastIndexOf("punchonly");
            strFile =  strFile.substring(0, off);
          }
          strFile = StringUtils.concat("/gpsorienteering/result/", StringUtils.concat(strFile, ".gpx"));
          String filename = StringUtils.filePath(getFilesDir(), strFile);
          File f = new File(filename);
          f.delete();
        }
        // The list is cleared and saved so the same results are not processed again at the next
        // start.
        sfs.downloadedResults = new Vector();
        sfs.save(getApplicationContext());
      }
      
      //
      // Remove all export files
      //
      String SDcardDir = this.getFilesDir() + "/gpsorienteering/export";
      File mapDir = new File(SDcardDir);
      String [] fileList = mapDir.list(); 

      for (int k = 0; k < fileList.length; k++)
      {
        File f = new File(mapDir, fileList[k]);
        f.delete();
      }      
      
      //
      // Listen to the system node in the database
      //

      boolean dbOk = false;
      // Without network the next screen opens at once. Otherwise the listener on the system node
      // takes over, and this method does not open it.
      if (NetworkUtils.isNetworkAvailable(this))
      {
        dbOk = true;
        dbRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference("system");
        dbListener = new GpsVersionCheckListener(this);
        dbRef.addValueEventListener(dbListener);
      }
      if (!dbOk)
      {
        openStartScreen();
      }
    }
  }
  
  /**
   * An empty stored username opens the welcome screen; otherwise it opens synchronization.
   * finish() keeps the splash out of the back stack.
   */
  final void openStartScreen()
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String noEmail = "";
    String email = prefs.getString("username", noEmail);
    Intent intent = null;
    if (email.equals(""))
    {
      intent = new Intent(this, WelcomeActivity.class);
    }
    else
    {
      intent = new Intent(this, SynchronizeAtStartActivity.class);
    }
    startActivity(intent);
    finish();
  }
  
}
