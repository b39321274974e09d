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
        // Only the failure branch hides the progress spinner here.
        if (task.isSuccessful()) {
            // success
            owner.a_.changeEmail();
        } else {

            owner.a_.hideProgress();
            Toast.makeText(owner.a_.getApplicationContext(),
                    owner.a_.getString(R.string.authentication_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
