package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Vector;

class SyncLoginCallback implements ValueEventListener {
    final SynchronizeDeviceActivity a_;
    SyncLoginCallback(SynchronizeDeviceActivity a) { a_ = a; }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (a_.loading) {
            a_.loading = false;
            String name = dataSnapshot.child("persondata/name").getValue().toString();
            String email = dataSnapshot.child("persondata/email").getValue().toString();
            boolean paid = false;
            if (dataSnapshot.child("account/paid_android").exists()) {
                paid = (Boolean) dataSnapshot.child("account/paid_android").getValue();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("user_has_paid_android", paid);
            editor.commit();

            prefs = PreferenceManager.getDefaultSharedPreferences(a_.getApplicationContext());
            SharedPreferences.Editor editor1 = prefs.edit();
            boolean update = false;
            if (!prefs.getString("username", "").equals(name)) {
                editor1.putString("username", name);
                update = true;
            }
            if (!email.equals("") && !prefs.getString("user_email", "").equals(email)) {
                editor1.putString("user_email", email);
                update = true;
            }
            if (update) {
                editor1.commit();
            }

            DataSnapshot resources = dataSnapshot.child("resources");
            SynchronizeDeviceActivity.removeObsoleteFiles(a_, resources);
            a_.pendingDownloads = new Vector<>();
            SynchronizeDeviceActivity.collectSharedDownloads(a_, resources);
            SynchronizeDeviceActivity.collectPrivateDownloads(a_, resources);
            a_.startUserResourceCheck();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        databaseError.getMessage();
        a_.finish();
    }
}
