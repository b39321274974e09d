/*
 * Completes a login once the user's profile node is read. It saves the e-mail held by the login
 * activity and the profile's name into default preferences, hides the progress indicator, shows a
 * welcome toast and finishes the activity with result code 219. Everything is reached through
 * parent.holder.activity.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class LoginSuccessListener implements ValueEventListener {
    final LoginResultListener parent;

    LoginSuccessListener(LoginResultListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {

        // The profile must have a name child; if it is missing, getValue returns null and this
        // line throws.
        String displayName = snapshot.child("name").getValue().toString();
        // save e-mail and user name
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent.holder.activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_email", parent.holder.activity.email);
        editor.putString("username", displayName);
        // commit writes synchronously, so both values are stored before the activity finishes
        // below.
        editor.commit();

        parent.holder.activity.hideProgress();
        Toast.makeText(parent.holder.activity.getApplicationContext(), parent.holder.activity.getString(R.string.welcome)+" "+displayName, Toast.LENGTH_LONG).show();
        parent.holder.activity.setResult(219);
        parent.holder.activity.finish();

    }

    @Override
    public void onCancelled(DatabaseError error) {
        // Something went wrong or something is not quite OK with the connection

        parent.holder.activity.hideProgress();
        // On failure the activity is not finished, so the user stays on the login screen with the
        // error message shown.
        Toast.makeText(parent.holder.activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
