/*
 * Shows the in-race preference screen from R.xml.settings_at_race, locked to portrait or landscape
 * according to the stored "prefer_portrait_orientation" flag.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsAtRaceActivity extends PreferenceActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_at_race);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A flag that has never been set counts as true, so the screen defaults to portrait.
        boolean portrait = settings.getBoolean("prefer_portrait_orientation", true);
        if (portrait) 
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }
