/*
 * First-run screen that asks for a username or a login. The OK and login buttons go to
 * WelcomeOkClickListener and LoginClickListener, which receive this activity. Whenever a started
 * activity returns, the stored username is checked; once it is non-empty, this screen opens
 * SynchronizeAtStartActivity and finishes.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

	EditText usernameField=null;

    private Button okButton=null;
	private Button loginButton=null;

    /**
     * Built with the activity object, before onCreate looks up any views.
     */
    View.OnClickListener loginListener = new LoginClickListener(this);

    View.OnClickListener okListener = new WelcomeOkClickListener(this);


	/**
	 * Ignores requestCode and resultCode, so only a saved username decides whether to move on. An
	 * empty name keeps the user on this screen.
	 */
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		// Check that a username is now set
		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
		String username=pref.getString("username", "");
		if(!username.equals(""))
		{
            // Move to next screen
            Intent intent = new Intent(this, SynchronizeAtStartActivity.class);
            startActivity(intent);
            finish();
		}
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

		setContentView(R.layout.welcome);

	    // Show the Up button in the action bar.
        ActionBar actionBar=this.getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Get references to all active controls

        loginButton= findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);
        okButton= findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);
        // Package-visible so listener classes in the package can read the entered name.
        usernameField= findViewById(R.id.username);
	}



}
