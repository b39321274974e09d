package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * Orienteering support settings, started from the race menu with the extra race_type (request 36).
 * Save stores the choices and returns RESULT_OK, Cancel returns RESULT_CANCELED.
 */
public class RaceSupportSettingsActivity extends AppCompatActivity
{
	SharedPreferences preferences;
	CheckBox activatedBox;
	CheckBox autorotateBox;
	CheckBox showPosBox;
	CheckBox showDistBox;
	CheckBox voiceDistBox;
	CheckBox voiceDriftBox;
	String selectedInterval;
	String[] intervalValues;
	private View intervalRow;
	private int raceType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.race_support_settings);
		setTitle(R.string.orienteering_support);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		raceType = getIntent().getIntExtra("race_type", 0);

		activatedBox = (CheckBox) findViewById(R.id.support_activated);
		autorotateBox = (CheckBox) findViewById(R.id.support_autorotate);
		showPosBox = (CheckBox) findViewById(R.id.support_show_pos);
		showDistBox = (CheckBox) findViewById(R.id.support_show_dist);
		voiceDistBox = (CheckBox) findViewById(R.id.support_voice_dist);
		voiceDriftBox = (CheckBox) findViewById(R.id.support_voice_drift);
		activatedBox.setChecked(preferences.getBoolean("ol_support_active", false));
		autorotateBox.setChecked(preferences.getBoolean("autorotate_map", false));
		showPosBox.setChecked(preferences.getBoolean("ol_support_show_pos", false));
		showDistBox.setChecked(preferences.getBoolean("ol_support_show_dist", false));
		voiceDistBox.setChecked(preferences.getBoolean("voice_distance", false));
		voiceDriftBox.setChecked(preferences.getBoolean("voice_drift", false));
		activatedBox.setOnClickListener(new RaceSupportSettingsClickListener(this));
		voiceDriftBox.setOnClickListener(new RaceSupportSettingsClickListener(this));

		intervalRow = findViewById(R.id.support_voice_interval_row);
		intervalValues = getResources().getStringArray(R.array.support_voice_interval_values);
		selectedInterval = preferences.getString("voice_drift_interval", intervalValues[0]);
		Spinner spinner = (Spinner) findViewById(R.id.support_voice_interval);
		spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.support_voice_interval_entries)));
		spinner.setSelection(Math.max(0, Arrays.asList(intervalValues).indexOf(selectedInterval)));
		spinner.setOnItemSelectedListener(new VoiceIntervalSelectionListener(this));

		findViewById(R.id.support_save).setOnClickListener(new SaveSettingsClickListener(this));
		findViewById(R.id.support_cancel).setOnClickListener(new RaceSupportCancelListener(this));
		updateVisibility();
	}

	/**
	 * The options show only while support is activated. The distance is shown only in standard
	 * races (type 0), and the interval only while drift warnings are on.
	 */
	void updateVisibility()
	{
		boolean active = activatedBox.isChecked();
		int visibility = active ? View.VISIBLE : View.GONE;
		autorotateBox.setVisibility(visibility);
		showPosBox.setVisibility(visibility);
		showDistBox.setVisibility(active && raceType == 0 ? View.VISIBLE : View.GONE);
		voiceDistBox.setVisibility(visibility);
		voiceDriftBox.setVisibility(visibility);
		intervalRow.setVisibility(active && voiceDriftBox.isChecked() ? View.VISIBLE : View.GONE);
	}
}
