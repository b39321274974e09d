/*
 * Shows the preference screen defined in the info_settings XML resource through the deprecated
 * PreferenceActivity API.
 */
package se.branefen.gpsorienteringrun;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class InfoSettingsActivity extends PreferenceActivity
{
 
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    addPreferencesFromResource(R.xml.info_settings);
  }
  
}
