/*
 * Account screen that can sign in, create an account or manage a signed-in account, using one
 * layout whose rows an integer mode shows or hides. onCreate reads the launching intent's action
 * and the current FirebaseAuth user, picks mode 0 (log in), 1 (choose log in or create), 2
 * (registered user settings) or 3 (create account), and then calls refreshViews. Each click goes
 * to its own listener object, which receives this activity and can reach its package-visible
 * fields, including mode. onAccountCreated finishes account creation: on success it saves email
 * and name locally and in the realtime database and closes; on failure it shows an error.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.ValueEventListener;
import app.scanner.util.RaceUtils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class UserAccountActivity extends AppCompatActivity {

    FirebaseAuth auth;

	private TextView titleView=null;
	EditText usernameField=null;
	private TextView emailTextView=null;
	EditText emailField=null;
	EditText passwordField=null;

    private Button okButton=null;
    private Button loginButton=null;
    private Button createAccountButton=null;

	TextView forgotPasswordView=null;
    private TextView changeEmailView=null;

    private TextView accountTitleView = null;
    private TextView accountHelpView = null;
    private TextView logoutView=null;
    private TextView deleteAccountView=null;

    private TableRow usernameRow=null;
    private TableRow emailTextRow=null;
    private TableRow emailEditRow=null;
    private TableRow passwordRow=null;

    /**
     * onCreate replaces this start value before refreshViews first runs; refreshViews only knows
     * modes 0 to 3.
     */
    int mode = 1;
	/**
	 * Read from the intent; "login_anonymous", "create_account" and "login_only" have their own
	 * branches, and any other value lets the signed-in user decide the mode.
	 */
	private String action="";

	String username="";
    String email="";

    String password="";

    DatabaseReference dbRef= null;
	ValueEventListener dbListener=null;

	/**
	 * Holds only the most recent dialog from showProgress.
	 */
	private ProgressDialog progressDialog=null;

    /**
     * The listener objects are built with the activity object, before onCreate, so their
     * constructors get an activity whose views are not yet looked up.
     */
    View.OnClickListener logoutListener = new UserAccountLogoutClickListener(this);
    DialogInterface.OnClickListener dialogOkListener = new LogoutConfirmListener( this);

    View.OnClickListener saveListener = new UserAccountSubmitListener(this);
	View.OnClickListener loginListener =new UserAccountLoginModeListener(this);
	View.OnClickListener createAccountListener = new UserAccountSignupModeListener(this);


    View.OnClickListener forgotPasswordListener = new ResetPasswordClickListener(this);
    View.OnClickListener changeEmailListener = new ChangeEmailClickListener(this);

    View.OnClickListener deleteAccountListener = new DeleteAccountLaunchListener(this);




    /**
     * Hides every optional row, button and link first and then shows only those for the current
     * mode, so each call fully replaces the previous layout. A mode outside 0 to 3 leaves all of
     * them hidden and the title unchanged, and okButton is never touched here.
     */
    final void refreshViews() {
        usernameRow.setVisibility(View.GONE);
        emailTextRow.setVisibility(View.GONE);
        emailEditRow.setVisibility(View.GONE);
        passwordRow.setVisibility(View.GONE);

        loginButton.setVisibility(View.GONE);
        createAccountButton.setVisibility(View.GONE);

		forgotPasswordView.setVisibility(View.GONE);
		changeEmailView.setVisibility(View.GONE);

        accountTitleView.setVisibility(View.GONE);
        accountHelpView.setVisibility(View.GONE);

        logoutView.setVisibility(View.GONE);
        deleteAccountView.setVisibility(View.GONE);

        // Show editable fields and button depending on current mode
        switch (mode)
        {
        case 0: // Login mode
            titleView.setText(R.string.login);
            emailEditRow.setVisibility(View.VISIBLE);
            passwordRow.setVisibility(View.VISIBLE);
    		forgotPasswordView.setVisibility(View.VISIBLE);
    		// The same view reads as forgot password in mode 0 and as change password in mode 2,
    		// so its text is set on every pass.
    		forgotPasswordView.setText(R.string.forgot_password);
            break;
        case 1: // Login or create new account mode
            titleView.setText(R.string.user_not_logged_in);
            usernameRow.setVisibility(View.VISIBLE);
            accountTitleView.setVisibility(View.VISIBLE);
            accountHelpView.setVisibility(View.VISIBLE);

            loginButton.setVisibility(View.VISIBLE);
            createAccountButton.setVisibility(View.VISIBLE);

            deleteAccountView.setVisibility(View.VISIBLE);

            break;
        // The email is shown read-only in this mode; changes go through changeEmailView, not the
        // edit row.
        case 2: // Change of a user settings mode
            titleView.setText(R.string.user_logged_in);
            usernameRow.setVisibility(View.VISIBLE);
            emailTextRow.setVisibility(View.VISIBLE);

            logoutView.setVisibility(View.VISIBLE);
            deleteAccountView.setVisibility(View.VISIBLE);

            forgotPasswordView.setVisibility(View.VISIBLE);
            forgotPasswordView.setText(R.string.change_password);

            changeEmailView.setVisibility(View.VISIBLE);

            break;
        case 3: // Create new account mode
            titleView.setText(R.string.create_account);
            usernameRow.setVisibility(View.VISIBLE);
            emailEditRow.setVisibility(View.VISIBLE);
            passwordRow.setVisibility(View.VISIBLE);
            break;
        }
	}



	/**
	 * Each call creates a new dialog and replaces the reference, so call hideProgress before
	 * showing another.
	 */
	final void showProgress()
	{
	    progressDialog=new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(getString(R.string.please_wait));
	    progressDialog.show();
	}
	/**
	 * Does nothing if showProgress never ran; the reference stays set after dismissal.
	 */
	final void hideProgress()
	{
		if(progressDialog!=null)progressDialog.dismiss();
	}



	/**
	 * Chooses only by request code and ignores resultCode: 56 reloads the stored email into both
	 * email views, and 61 closes this screen.
	 */
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==56)
		{	// Re-read email from settings
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            email = pref.getString("user_email", "");
            emailField.setText(email);
            emailTextView.setText(email);
		}
        if(requestCode==61)
        {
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

		auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent must carry extras with an "action" string, because equals is called on it at
        // once; its value decides both the anonymous shortcut and the mode below.
        action = extras.getString("action");

        if(action.equals("login_anonymous"))
        {	// Special case when we switch to anonymous account. Login is automatically started.
        	// Without a network or a reachable server the screen closes at once; only the server
        	// failure shows a message.
        	if(!NetworkUtils.isNetworkAvailable(this))
        	{
        		finish();
        		return;
        	}
            if (!NetworkUtils.isServerAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            showProgress();
            // No layout is set on this path. Passing this activity ties GuestAccountListener to
            // its lifecycle, and onStop still hides the spinner.
            auth.signInAnonymously().addOnCompleteListener(this, new GuestAccountListener(this));
            return;
        }

        setContentView(R.layout.user_account);

	    // Show the Up button in the action bar.
        ActionBar actionBar=this.getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        titleView= findViewById(R.id.title);

		// Get references to all active controls
		usernameField= findViewById(R.id.username);
		emailTextView= findViewById(R.id.emailtext);
        emailField= findViewById(R.id.email);
		passwordField= findViewById(R.id.password);

        // Each control gets the listener object built at construction time.
        okButton= findViewById(R.id.okbutton);
        okButton.setOnClickListener(saveListener);
        loginButton= findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);
        createAccountButton= findViewById(R.id.createAccount);
        createAccountButton.setOnClickListener(createAccountListener);

        forgotPasswordView= findViewById(R.id.forgot_password);
        forgotPasswordView.setOnClickListener(forgotPasswordListener);
        changeEmailView= findViewById(R.id.change_email);
        changeEmailView.setOnClickListener(changeEmailListener);

        logoutView= findViewById(R.id.logout);
        logoutView.setOnClickListener(logoutListener);
        deleteAccountView= findViewById(R.id.delete_account);
        deleteAccountView.setOnClickListener(deleteAccountListener);

        accountTitleView= findViewById(R.id.accountTitle);
        accountHelpView= findViewById(R.id.accountHelp);

        usernameRow= findViewById(R.id.row_username);
        emailTextRow= findViewById(R.id.row_emailtext);
        emailEditRow= findViewById(R.id.row_emailedit);
        passwordRow= findViewById(R.id.row_password);

		// Read current settings
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		username=pref.getString("username", "");
		usernameField.setText(username);

        email = pref.getString("user_email", "");
		// An "email" extra overrides the stored address. Both the editable field and the read-only
		// text get it, because the mode decides which row is visible.
		if(extras.containsKey("email"))
			email = extras.getString("email");
        emailField.setText(email);
        emailTextView.setText(email);

		// Set mode of screen depending on status of current user
        if (action.equals("create_account"))
            mode = 3;
        else if (action.equals("login_only") || (currentUser == null))
            mode = 0;
        else if (!currentUser.isAnonymous())
			mode = 2;
        else
			mode = 1;
        // The mode chain above checks create_account first, even with a signed-in user. login_only
        // or no user gives mode 0, so currentUser is dereferenced only when it is non-null.
        // Example: an anonymous user with any other action ends in mode 1.
        refreshViews();
	}

	/**
	 * Dismisses any spinner when the screen stops, and detaches the database listener only if both
	 * references were assigned.
	 */
	@Override
	public void onStop()
	{
    	super.onStop();
        hideProgress();
        if(dbRef!=null && dbListener!=null) dbRef.removeEventListener(dbListener);
	}

    /**
     * Checks run in order and stop at the first failure, each showing one toast: empty, then a
     * character rejected by RaceUtils.containsInvalidFileChars or an '@', then more than 32
     * characters. A 40-character name with '@' reports the character, not the length, and a name
     * of spaces alone is not treated as empty.
     */
    boolean isValidUsername(String name) {
        if (name.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.illegal_name_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (RaceUtils.containsInvalidFileChars(name) || name.contains("@")) {
            Toast.makeText(getApplicationContext(), getString(R.string.illegal_name_char), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (name.length() > 32) {
            Toast.makeText(getApplicationContext(), getString(R.string.illegal_name_long), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    void onAccountCreated(Task task) {
        if (task.isSuccessful()) {
            // This local shadows the username field and takes the text now in usernameField.
            String username = usernameField.getText().toString();
            // Store email and username in settings
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            // The email saved is the email field of this activity, not the current text of
            // emailField.
            editor.putString("user_email", email);
            editor.putString("username", username);
            // commit writes synchronously, so the values are stored before finish runs.
            editor.commit();

            // Store user type, email and name in database
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            String databaseUrl = "https://realtime-db.example/";
            FirebaseDatabase database = FirebaseDatabase.getInstance(databaseUrl);
            DatabaseReference dbref = database.getReference();
            // The three setValue writes are not awaited, so the screen closes without seeing
            // whether they succeeded.
            dbref.child("users").child(uid).child("account").child("type").setValue("registered");
            dbref.child("users").child(uid).child("persondata").child("email").setValue(email);
            dbref.child("users").child(uid).child("persondata").child("name").setValue(username);

            hideProgress();

            Toast.makeText(getApplicationContext(), getString(R.string.welcome) + " " + username, Toast.LENGTH_LONG).show();

            setResult(219);
            finish();
        }
        else
        {
            hideProgress();
            // Only a FirebaseAuthException carries an error code. Email-in-use gets its own
            // message; every other error shows the exception's localized text.
            String errorcode = task.getException() instanceof FirebaseAuthException ? ((FirebaseAuthException)task.getException()).getErrorCode() : "";
            if(errorcode.equals("ERROR_EMAIL_ALREADY_IN_USE"))
                Toast.makeText(getApplicationContext(), R.string.email_already_in_use, Toast.LENGTH_LONG).show();
            else {
                String msg = task.getException().getLocalizedMessage();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
