/*
 * Acts as a pass-through screen at start-up. When the user status is 2 and both the network and
 * the server are reachable, it starts SynchronizeDeviceActivity for a result. In every other case
 * it opens MainActivity at once and finishes. On the sync path, MainActivity is opened from
 * onActivityResult instead, so the main screen follows either way.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SynchronizeAtStartActivity extends AppCompatActivity {
    private int userStatus = 0;

	/**
	 * The request code and result code are not checked, so any return from the sync screen,
	 * including a cancel, continues to MainActivity and closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Intent mainIntent = new Intent(SynchronizeAtStartActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
	}

	// Up leaves the screen as Back does.
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
        // Only status 2 leads to a sync. Both reachability checks must also pass, and they are
        // evaluated in order, so the server is only probed when the network is available.
        userStatus = RaceUtils.getUserStatus();
		if ((userStatus == 2) && NetworkUtils.isNetworkAvailable(getApplicationContext()) && NetworkUtils.isServerAvailable()) {
		    Intent synchronizeIntent = new Intent(SynchronizeAtStartActivity.this, SynchronizeDeviceActivity.class);
		    // The activity is not finished here; it stays underneath until the sync screen
		    // returns, and then onActivityResult moves on.
		    startActivityForResult(synchronizeIntent, 54);
		} else {
            Intent mainIntent = new Intent(SynchronizeAtStartActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
		}
		
		
	}

}
