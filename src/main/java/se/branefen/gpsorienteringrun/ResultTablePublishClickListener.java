/*
 * Handles the publish button on the result table. A result already known locally, or the one fixed
 * id, only shows an "uploaded already" toast. Otherwise a user with status 1 or 2 chooses between
 * publishing the complete result or the punches only, and anyone else is offered a login.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

class ResultTablePublishClickListener implements View.OnClickListener {

    final ResultTableActivity activity;

    ResultTablePublishClickListener(ResultTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SharedFilesStore store = new SharedFilesStore(activity.getApplicationContext());
        // This one hard-coded id is always treated as already uploaded.
        if (store.isResultKnown(activity.idCode) || activity.idCode.equals("7a1ehe6x"))
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.uploaded_already), Toast.LENGTH_SHORT).show();
        else {
            int status = RaceUtils.getUserStatus();
            // Only statuses 1 and 2 may publish; every other value gets the login prompt.
            if (status == 2 || status == 1) {
                // The upload is done by whichever activity listener the user picks; the neutral
                // button only closes the dialog.
                new AlertDialog.Builder(activity).setTitle(R.string.publish_result).
                        setMessage(activity.getString(R.string.publish_result_type))
                        .setPositiveButton(activity.getString(R.string.complete_result), activity.completeResultListener)
                        .setNegativeButton(activity.getString(R.string.punches_only), activity.punchesOnlyListener)
                        .setNeutralButton(activity.getString(R.string.cancel), null).show();
            } else {
                // The login button passes control to the activity's loginListener; cancel only
                // closes the dialog.
                new AlertDialog.Builder(activity).setTitle(R.string.user_not_logged_in)
                        .setMessage(R.string.user_need_to_be_logged_in)
                        .setPositiveButton(R.string.login, activity.loginListener)
                        .setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

}
