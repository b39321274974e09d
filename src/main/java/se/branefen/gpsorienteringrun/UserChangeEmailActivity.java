/*
 * Screen where a signed-in user enters a new email address and a password to change the account's
 * address. onCreate shows the stored address from preferences and hooks OK and cancel to
 * EmailChangeClickListener and CancelEmailClickListener, which receive this activity. changeEmail
 * sends newEmail to the current FirebaseAuth user, and EmailUpdateListener handles the result.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.ValueEventListener;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

public class UserChangeEmailActivity extends AppCompatActivity {

    FirebaseAuth auth;

	private TextView emailTextView=null;
	EditText passwordField=null;
    EditText newEmailField =null;
    private Button okButton=null;
	private Button cancelButton=null;

    String currentEmail="";
    /**
     * Starts empty; it must hold the entered address before changeEmail runs.
     */
    String newEmail ="";

    private DatabaseReference dbRef= null;
	private ValueEventListener dbListener=null;


	ProgressDialog progressDialog=null;

	View.OnClickListener cancelListener = new CancelEmailClickListener(this);
    View.OnClickListener okListener = new EmailChangeClickListener(this);

    // Update the email of the current user with the new address
	void changeEmail()
	{
		// Needs a signed-in user, since getCurrentUser is used without a null check.
		auth.getCurrentUser().updateEmail(newEmail).addOnCompleteListener(new EmailUpdateListener(this));
	}

	void hideProgress()
	{
		if(progressDialog !=null) progressDialog.dismiss();
	}

	/**
	 * Each call replaces progressDialog with a new dialog, so only the latest one can be
	 * dismissed.
	 */
	final void showProgress()
	{
	    progressDialog=new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(getString(R.string.please_wait));
	    progressDialog.show();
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

		auth = FirebaseAuth.getInstance();

        setContentView(R.layout.user_change_email);

	    // Show the Up button in the action bar.
        ActionBar actionBar=this.getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        emailTextView= findViewById(R.id.emailtext);
        newEmailField = findViewById(R.id.email);
        passwordField= findViewById(R.id.password);

        okButton= findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);

        cancelButton= findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelListener);

		// Read current settings
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        currentEmail =pref.getString("user_email", "");

        emailTextView.setText(currentEmail);

    }

	/**
	 * Dismisses any spinner when the screen stops; the database listener is removed only if both
	 * references were assigned.
	 */
	@Override
	public void onStop()
	{
    	super.onStop();
        if(progressDialog !=null) progressDialog.dismiss();
        if(dbRef!=null && dbListener!=null) dbRef.removeEventListener(dbListener);
	}

}
