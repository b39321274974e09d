/*
 * Completion handler for a guest sign-in task started from UserAccountActivity. On success it
 * marks the signed-in user as a guest in the realtime database under users/<uid> and stores the
 * name kept in preferences. On failure it shows a toast. In both cases it hides the progress
 * indicator and closes the activity.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;

class GuestAccountListener implements OnCompleteListener {

    final UserAccountActivity activity;

    GuestAccountListener(UserAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            // On success, write the guest information to the database
            FirebaseUser user = activity.auth.getCurrentUser();

            // Get stored preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // An unset name is stored as an empty string rather than skipped.
            String name = prefs.getString("username", "");

            DatabaseReference database = FirebaseDatabase.getInstance("https://database-host.example/").getReference();

            // Mark the account as a guest account and store the name
            String uid = user.getUid();
            // Both writes are started without waiting for their results, so the activity finishes
            // while they may still be pending and nothing here observes whether they succeed.
            database.child("users").child(uid).child("account").child("type").setValue("guest");
            database.child("users").child(uid).child("persondata").child("name").setValue(name);
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
        }
        // Runs after success and failure alike, so the activity is always closed once the task
        // completes.
        activity.hideProgress();

        // Close the activity
        activity.finish();
    }
}
