/*
 * Handles the signed-in user's database record at the start of a device sync. It stores the paid
 * flag and refreshes the cached name and email. It then works through the resources node to remove
 * obsolete files and collect downloads before the user resource check. A read failure closes the
 * sync activity.
 */
package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Vector;

class SyncLoginCallback implements ValueEventListener {
    final SynchronizeDeviceActivity activity;
    SyncLoginCallback(SynchronizeDeviceActivity activity) { this.activity = activity; }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The loading flag lets only the first delivered snapshot run the sync; later updates to
        // the same record are ignored.
        if (activity.loading) {
            activity.loading = false;
            // Name and email must exist in the record, since their values are converted to strings
            // directly.
            String name = dataSnapshot.child("persondata/name").getValue().toString();
            String email = dataSnapshot.child("persondata/email").getValue().toString();
            boolean paid = false;
            // An absent paid flag counts as not paid.
            if (dataSnapshot.child("account/paid_android").exists()) {
                paid = (Boolean) dataSnapshot.child("account/paid_android").getValue();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("user_has_paid_android", paid);
            editor.commit();

            prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor1 = prefs.edit();
            boolean update = false;
            if (!prefs.getString("username", "").equals(name)) {
                editor1.putString("username", name);
                update = true;
            }
            // An empty email from the record never replaces the cached one, and the second editor
            // commits only when something changed.
            if (!email.equals("") && !prefs.getString("user_email", "").equals(email)) {
                editor1.putString("user_email", email);
                update = true;
            }
            if (update) {
                editor1.commit();
            }

            DataSnapshot resources = dataSnapshot.child("resources");
            SynchronizeDeviceActivity.removeObsoleteFiles(activity, resources);
            // Pending downloads are reset before both collect calls so they fill one fresh list,
            // shared items first.
            activity.pendingDownloads = new Vector<>();
            SynchronizeDeviceActivity.collectSharedDownloads(activity, resources);
            SynchronizeDeviceActivity.collectPrivateDownloads(activity, resources);
            activity.startUserResourceCheck();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        databaseError.getMessage();
        activity.finish();
    }
}
