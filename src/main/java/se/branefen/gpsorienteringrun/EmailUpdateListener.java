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

    final UserChangeEmailActivity a_;

    EmailUpdateListener(UserChangeEmailActivity a) { a_ = a; }

    @Override
    public void onComplete(Task<Void> task) {
        a_.hideProgress();
        if (task.isSuccessful()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_email", a_.newEmail);
            editor.commit();
            String uid = a_.auth.getCurrentUser().getUid();
            DatabaseReference ref = FirebaseDatabase.getInstance("https://realtime-db.example/").getReference();
            ref.child("users").child(uid).child("persondata").child("email").setValue(a_.newEmail);
            Toast.makeText(a_.getApplicationContext(), R.string.email_new, Toast.LENGTH_LONG).show();
            a_.finish();
        } else {
            String errorCode = task.getException() instanceof FirebaseAuthException ? ((FirebaseAuthException) task.getException()).getErrorCode() : "";
            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                Toast.makeText(a_.getApplicationContext(), R.string.email_already_in_use, Toast.LENGTH_LONG).show();
            } else {
                String errorMessage = task.getException().getLocalizedMessage();
                Toast.makeText(a_.getApplicationContext(), a_.getString(R.string.authentication_failed) + " " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
