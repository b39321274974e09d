/*
 * Runs at startup behind a splash layout: it makes sure the app's folder tree under the private
 * files directory exists, migrates older course and map files to id-based names, clears leftovers
 * from earlier sessions and then moves on. Folder creation stops at the first failure and leaves a
 * code in error that is appended to a fatal dialog; migration and cleanup run only when every
 * folder is present. With a network it waits on the database "system" node through
 * GpsVersionCheckListener, which is removed in onDestroy; without one it calls openStartScreen
 * directly.
 */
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

import app.scanner.util.RaceUtils;

public class GpsOrienteringMain extends Activity
{
  private DatabaseReference dbRef = null;
  private ValueEventListener dbListener = null;
  
  DialogInterface.OnClickListener updateListener = new UpdateClickListener(this);
  /**
   * Handles OK on the fatal folder-error dialog.
   */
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

    // error is overwritten on every mkdirs attempt but shown only when ok ends false, so it names
    // the step that failed: "200" for an unwritable files directory, then "201" to "206" in
    // creation order.
    boolean ok = true;
    String error = "";
    
    File filesDir = this.getFilesDir();
    if (filesDir.canWrite())
    {
      //
      // Initial setup, directories etc.
      //
      String subpath = "/gpsorienteering";
      // mkdirs would also create missing parents, but the if (ok) chain still stops at the first
      // folder that cannot be made.
      File subDir = new File(filesDir + subpath);
      ok = subDir.exists();
      if (!ok)
      {
        ok = subDir.mkdirs();
        error = "201";
      }
      if (ok)
      {
        subpath = "/gpsorienteering/courses";
        subDir = new File(filesDir + subpath);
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
        subDir = new File(filesDir + subpath);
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
        subDir = new File(filesDir + subpath);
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
        subDir = new File(filesDir + subpath);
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
        subDir = new File(filesDir + subpath);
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
      
      String dirPath;
      SuffixFilter gpxFilter = new SuffixFilter("gpx");
      dirPath = getFilesDir() + "/gpsorienteering/courses";
      File dir = new File(dirPath);
      String [] fileList = dir.list(gpxFilter); 
      if (fileList != null)
      {
        for (int k = 0; k < fileList.length; k++)
        {
          boolean hasCourseId = false;
          int nameLen = fileList[k].length();
          // A migrated name ends in "(", eight characters, ")" and a four-character extension: in
          // "Forest(abcdefgh).gpx", of length 20, '(' sits at 20 - 14 = 6 and ')' at 20 - 5 = 15.
          if (nameLen >= 14)
          {
            if ((fileList[k].charAt(nameLen - 14) == '(') && (fileList[k].charAt(nameLen - 5) == ')'))
            {
              hasCourseId = true;
            }
          }
          if (!hasCourseId)
          {
            // The course id is read from the course saved under the base name and the file is
            // renamed in place; a file left unrenamed still lacks the id and is picked up again at
            // the next start.
            String mapName = RaceUtils.stripExtension(fileList[k]);
            Course crs = new Course("");
            crs.load(this, mapName);
            String courseId = crs.getCourseId();
            String suffixed = RaceUtils.gpxFileName(mapName, courseId);
            
            File renamed = new File(dir, suffixed);
            File original = new File(dir, fileList[k]);
            original.renameTo(renamed);
          } 
        }
      }      
      
      //
      // Re-save existing map calibrations, convert map image filenames to include map id
      //

      MapImageFilter imageFilter = new MapImageFilter("");
      // The maps folder is not among those created above, so this migration runs only when it
      // already exists.
      dirPath = this.getFilesDir() + "/gpsorienteering/maps";
      dir = new File(dirPath);
      if (dir.exists())
      {
        fileList = dir.list(imageFilter); 
        if (fileList != null)
        {
          for (int k = 0; k < fileList.length; k++)
          {
            String calibName = RaceUtils.stripExtension(fileList[k]);
            // The extension is taken as the last four characters, for example ".png" from
            // "forest.png", and reused for the moved image.
            String mapImageExt = fileList[k].substring(fileList[k].length() - 4);
            String completeCalibName = calibName + ".xml";

            MapCalibration mapCal = new MapCalibration(this);
            
            String strFile = this.getFilesDir() + "/gpsorienteering/maps/" + fileList[k];
            File mapImageFile = new File(strFile);
            
            // When the calibration opens, it is re-saved with its map name, the id read after
            // saving names the image moved to mapids, and the old xml in maps is deleted.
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
      // The dialog shows make_folder_error followed by the code; after a failed start nothing
      // below runs, so openStartScreen is not reached.
      AlertDialog.Builder md = new AlertDialog.Builder(this);
      md.setTitle(R.string.fatal_error)
        .setMessage(getString(R.string.make_folder_error) + error)
        .setNeutralButton("OK", fatalErrorListener)
        .show();
    }

    if (ok)
    {
      //
      // Clean up: delete the result tracks of downloaded results in /result 
      //
      
      SharedFilesStore sfs = new SharedFilesStore(getApplicationContext());
      // Each listed result's track file is deleted from the result folder, then the list is
      // emptied and saved so the same titles are not processed again.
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
          strFile = "/gpsorienteering/result/" + strFile + ".gpx";
          String filename = getFilesDir() + strFile;
          File f = new File(filename);
          f.delete();
        }
        sfs.downloadedResults = new Vector();
        sfs.save(getApplicationContext());
      }
      
      //
      // Remove all export files
      //
      String exportPath = this.getFilesDir() + "/gpsorienteering/export";
      File exportDir = new File(exportPath);
      // Every entry in export is deleted at each start, so exported files last only until the app
      // is next launched.
      String [] fileList = exportDir.list(); 

      for (int k = 0; k < fileList.length; k++)
      {
        File f = new File(exportDir, fileList[k]);
        f.delete();
      }      
      
      //
      // Listen to the system node in the database
      //

      boolean dbOk = false;
      // Only network availability is checked here; once the listener is registered it decides what
      // follows, and offline starts go straight to openStartScreen.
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
   * An empty stored username leads to the welcome screen and any other value to startup
   * synchronisation; finish removes the splash so Back does not return to it.
   */
  final void openStartScreen()
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String email = prefs.getString("username", "");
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
