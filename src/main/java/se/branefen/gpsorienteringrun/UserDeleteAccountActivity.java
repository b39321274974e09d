/*
 * Confirmation screen for deleting the current account. onCreate shows the stored email and
 * username and then hides the rows that do not apply. An anonymous user sees only the keyword
 * instruction and field, and an email user only the email and password rows. OK and cancel go to
 * DeleteAccountClickListener and DeleteAccountCloseListener, which receive this activity. The
 * progress dialog and input fields are package-visible, so classes in the package can reach them.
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
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

public class UserDeleteAccountActivity extends AppCompatActivity {

    FirebaseAuth auth;
    /**
     * Captured once in onCreate and must be non-null there, since isAnonymous is called on it
     * without a check.
     */
    FirebaseUser user;

	private TableRow emailRow=null;
	private TableRow passwordRow=null;
	private TextView keywordInstruction=null;
	private TableRow keywordRow=null;
	private TextView usernameTextView=null;
    private TextView emailTextView=null;
	EditText passwordField=null;
    EditText keywordField=null;

    private Button okButton=null;
	private Button cancelButton=null;

    /**
     * Read from preferences in onCreate and shown as text.
     */
    String email ="";

	private DatabaseReference dbRef= null;
	private ValueEventListener dbListener=null;

	ProgressDialog progressDialog=null;

	View.OnClickListener cancelListener = new DeleteAccountCloseListener(this);
    View.OnClickListener okListener = new DeleteAccountClickListener(this);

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
		user = auth.getCurrentUser();

        setContentView(R.layout.user_delete_account);

	    // Show the Up button in the action bar.
        ActionBar actionBar=this.getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        // Rows for both account types are looked up here; the check at the end of onCreate hides
        // one set.
        emailRow= findViewById(R.id.row_emailtext);
        passwordRow= findViewById(R.id.row_password);
        keywordInstruction=findViewById(R.id.row_keywordinstruction);
		keywordRow= findViewById(R.id.row_keyword);
		usernameTextView= findViewById(R.id.usernametext);
        keywordField= findViewById(R.id.keyword);
        emailTextView= findViewById(R.id.emailtext);
        passwordField= findViewById(R.id.password);

        okButton= findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);

        cancelButton= findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelListener);

		// Read current settings
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Email and username come from preferences, not from the FirebaseUser, so they show
        // whatever was last stored on the device.
        email =pref.getString("user_email", "");

        emailTextView.setText(email);
		usernameTextView.setText(pref.getString("username", ""));

		// Use different authorization methods depending on user account type
		if(user.isAnonymous())
		{	// Keyword needed if anonymous account
			emailRow.setVisibility(View.GONE);
			passwordRow.setVisibility(View.GONE);
		}
		else
		{	// Password needed if email user
			keywordInstruction.setVisibility(View.GONE);
			keywordRow.setVisibility(View.GONE);
		}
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
