/*
 * Receives the outcome of an authentication task started by EmailChangeClickListener. On success
 * it calls the activity's changeEmail; otherwise it hides the progress indicator and shows an
 * authentication-failed toast.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import android.widget.Toast;

class EmailChangeAuthListener implements OnCompleteListener {

    final EmailChangeClickListener owner;

    EmailChangeAuthListener(EmailChangeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(Task task) {
        // Only the failure branch hides the progress spinner here.
        if (task.isSuccessful()) {
            // success
            owner.activity.changeEmail();
        } else {

            owner.activity.hideProgress();
            // A long toast is used for the failure message.
            Toast.makeText(owner.activity.getApplicationContext(),
                    owner.activity.getString(R.string.authentication_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
