package se.branefen.gpsorienteringrun;

import android.widget.Toast;

class EmailChangeAuthListener implements b.b.a.a.g.e {

    final EmailChangeClickListener owner;

    EmailChangeAuthListener(EmailChangeClickListener o) {
        owner = o;
    }

    @Override
    public void a(b.b.a.a.g.j task) {
        // Only the failure branch unlocks the screen orientation here.
        if (task.e()) {
            // success
            owner.activity.sendVerification();
        } else {

            owner.activity.unlockScreenOrientation();
            Toast.makeText(owner.activity.getApplicationContext(),
                    owner.activity.getString(R.string.authentication_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
