/*
 * Handles the outcome of the email update. On success the new address is saved to local
 * preferences and to the user's persondata email in the realtime database, then the screen closes.
 * On failure a message is shown and the screen stays open.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

class EmailUpdateListener implements OnCompleteListener<Void> {

    final UserChangeEmailActivity activity;

    EmailUpdateListener(UserChangeEmailActivity activity) { this.activity = activity; }

    @Override
    public void onComplete(Task<Void> task) {
        // Progress is hidden first so it ends on both outcomes.
        activity.hideProgress();
        if (task.isSuccessful()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_email", activity.newEmail);
            editor.commit();
            String uid = activity.auth.getCurrentUser().getUid();
            DatabaseReference ref = FirebaseDatabase.getInstance("https://realtime-db.example/").getReference();
            // The database write is not awaited; the toast and finish happen right away.
            ref.child("users").child(uid).child("persondata").child("email").setValue(activity.newEmail);
            Toast.makeText(activity.getApplicationContext(), R.string.email_new, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            // Exceptions that are not FirebaseAuthException get an empty code and fall through to
            // the generic message with the exception's localized text.
            String errorCode = task.getException() instanceof FirebaseAuthException ? ((FirebaseAuthException) task.getException()).getErrorCode() : "";
            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                Toast.makeText(activity.getApplicationContext(), R.string.email_already_in_use, Toast.LENGTH_LONG).show();
            } else {
                String errorMessage = task.getException().getLocalizedMessage();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.authentication_failed) + " " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
