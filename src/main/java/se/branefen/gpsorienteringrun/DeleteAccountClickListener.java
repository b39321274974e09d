/*
 * Handles the delete-account button. A guest account must type a confirmation keyword and is
 * deleted at once, together with local files and the stored user info. A registered account must
 * enter its password and is reauthenticated first, with the outcome handed to
 * DeleteAccountResultListener. Both paths stop with a toast when input is missing or no network is
 * available.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;

class DeleteAccountClickListener implements View.OnClickListener {
    final UserDeleteAccountActivity activity;

    DeleteAccountClickListener(UserDeleteAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        if(activity.user.isAnonymous()) {
            //User is a guest - delete all data
            String keyword = activity.keywordField.getText().toString().trim();
            // The trimmed input must equal the keyword string exactly, including case; any other
            // text only shows the instruction toast.
            if(!keyword.equals(activity.getString(R.string.delete_guest_keyword))) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.delete_guest_instruction, Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                //Check network before continuing
                if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    // Progress is shown before the work starts, and the activity finishes right
                    // after the steps below.
                    activity.showProgress();

                    //Delete all data
                    activity.user.delete();
                    SynchronizeDeviceActivity.clearLocalFiles(activity);

                    //Remove user info from the preferences
                    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The stored user name and email are set to blank strings rather than removed.
                    prefsEditor.putString("username", "");
                    prefsEditor.putString("user_email", "");
                    // commit writes synchronously, so the preferences are updated before finish is
                    // called.
                    prefsEditor.commit();

                    activity.finish();
                }
            }
        }
        else {
            //Regular user - check password
            String password = activity.passwordField.getText().toString().trim();
            // Whitespace-only input counts as empty because the text was trimmed.
            if(password.equals("")) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.password, Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                //Check network before continuing
                if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    activity.showProgress();

                    //Reauthenticate the user before deleting account
                    AuthCredential credential = EmailAuthProvider.getCredential(activity.email, password);

                    // The result arrives asynchronously at the result listener, which receives
                    // this object, and the progress display stays up until then.
                    activity.auth.getCurrentUser().reauthenticate(credential)
                        .addOnCompleteListener(new DeleteAccountResultListener(this));
                }
            }
        }
    }
}
