package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseUser;

class GuestAccountListener implements b.b.a.a.g.e {

    final UserAccountActivity activity;

    GuestAccountListener(UserAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b.b.a.a.g.j task) {
        if (task.e()) {
            // On success, write the guest information to the database
            FirebaseUser user = activity.auth.a();

            // Get stored preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            String name = prefs.getString("username", "");

            b.b.b.p.h database = b.b.b.p.j.b("https://database-host.example/").a();

            // Mark the account as a guest account and store the name
            String uid = user.o();
            database.b("users").b(uid).b("account").b("type").a((Object) "guest");
            database.b("users").b(uid).b("persondata").b("name").a((Object) name);
        }
        activity.hideProgress();

        // Close the activity
        activity.finish();
    }
}
