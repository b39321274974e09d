/*
 * Deletes an item from server storage after confirmation or at once. onCreate finishes with a
 * toast if there is no network, no signed-in Firebase user, or no reachable server. It then reads
 * the request from intent extras and connects the cancel and submit buttons to listener objects
 * built with this activity. From item type and privacy it chooses the folder prefix and
 * published-collection name those listeners can read. When prompt_user is false, both buttons are
 * hidden and submit is clicked programmatically.
 */
package se.branefen.gpsorienteringrun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FileDeleteOnServerActivity    extends Activity {

    private Button cancelButton = null;
    private Button submitButton = null;

    boolean isPrivate = false;
    String folderPrefix = "";
    int itemType;
    String idCode;
    String subfolder;
    private boolean promptUser = false;
    ProgressDialog progressDialog = null;
    /**
     * Stays "undefined" until onCreate stores the signed-in user's uid, which is embedded in
     * private folder prefixes.
     */
    String userId = "undefined";
    /**
     * Left "undefined" for private items and for item types other than 4, 8 and 12.
     */
    String publishedType = "undefined";
    
    /**
     * Built when the activity object is constructed, before onCreate fills in the request fields.
     */
    private View.OnClickListener cancelClickListener = new FinishOnClickListener(this);
    private View.OnClickListener submitClickListener = new DeleteFileClickListener(this);
    
    DialogInterface.OnCancelListener cancelDialogListener = new DeleteCancelListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_delete);

        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            userId = user.getUid();
            if (!NetworkUtils.isServerAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        Bundle extras = getIntent().getExtras();
        isPrivate = extras.getBoolean("private");
        itemType = extras.getInt("itemtype");
        idCode = extras.getString("idcode");
        subfolder = extras.getString("subfolder");
        promptUser = extras.getBoolean("prompt_user");

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelClickListener);
        submitButton = (Button) findViewById(R.id.submit_request);
        submitButton.setOnClickListener(submitClickListener);

        // Example: item type 8, private, uid u1 gives "privatecourses/u1/" and leaves
        // publishedType "undefined"; public gives "protectedcourses/" and "published_courses". Any
        // other type leaves the prefix empty.
        switch (itemType) {
        case 4:
            folderPrefix = "protectedmaps/";
            publishedType = "published_maps";
            break;
        case 8:
            if (isPrivate) {
                folderPrefix = "privatecourses/" + userId + "/";
            } else {
                folderPrefix = "protectedcourses/";
                publishedType = "published_courses";
            }
            break;
        case 12:
            if (isPrivate) {
                folderPrefix = "privateresult/" + userId + "/";
            } else {
                folderPrefix = "protectedresult/";
                publishedType = "published_results";
            }
            break;
        }

        if (!promptUser) {
            cancelButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            // Works only because the submit listener was attached above and all request fields are
            // already set.
            submitButton.performClick();
        }
    }

}
