package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import android.widget.Toast;

class EmailChangeAuthListener implements OnCompleteListener {

    final EmailChangeClickListener owner;

    EmailChangeAuthListener(EmailChangeClickListener o) {
        owner = o;
    }

    @Override
    public void onComplete(Task task) {
        // Only the failure branch unlocks the screen orientation here.
        if (task.isSuccessful()) {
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
