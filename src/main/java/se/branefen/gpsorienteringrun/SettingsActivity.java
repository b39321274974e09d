/*
 * Shows the preference screen built from R.xml.settings and keeps each preference's summary line
 * showing its current value. On creation it stores any missing defaults and then walks the whole
 * preference tree to fill in the summaries. The activity listens for shared-preference changes
 * only between onResume and onPause, and on each change it refreshes the summary of the changed
 * key alone.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Recurses into nested groups such as categories and sub-screens, so only leaf preferences
     * reach updateSummary; a group never gets a summary of its own.
     */
    private void updateSummaries(Preference pref) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup prefGroup = (PreferenceGroup) pref;
            for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                updateSummaries(prefGroup.getPreference(i));
            }
        } else {
            updateSummary(pref);
        }
    }

    /**
     * A list preference shows the label of its chosen entry, and two keys add a fixed explanation
     * on a second line below that label. An edit-text preference shows its raw text.
     */
    private void updateSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference)pref;
            if (pref.getKey().equals("normal_punch_distance")) {
                pref.setSummary(lp.getEntry()+"\n"+getString(R.string.normal_punch_distance_summary));
            } else if (pref.getKey().equals("max_map_texture_size")) {
                pref.setSummary(lp.getEntry()+"\n"+getString(R.string.max_map_texture_summary));
            } else {
                pref.setSummary(lp.getEntry());
            }
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference)pref;
            pref.setSummary(etp.getText());
        }
        if (pref instanceof MultiSelectListPreference) {
            EditTextPreference etp = (EditTextPreference)pref;
            pref.setSummary(etp.getText());
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Passing false applies defaults only if they were never applied before, so values the
        // user has already chosen are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        PreferenceGroup prefGroup = getPreferenceScreen();
        for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
            updateSummaries(getPreferenceScreen());
        }
    }
    
    @Override
    protected void onPause() { 
        super.onPause();
        // Unregisters in step with the registration in onResume, so summaries are only refreshed
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onResume() { 
        super.onResume(); 
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // A key that is not on this screen gives null here; updateSummary then does nothing,
        // because each of its branches is an instanceof test, which is false for null.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }
}
