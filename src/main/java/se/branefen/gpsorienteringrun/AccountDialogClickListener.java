/*
 * Opens the user account screen whenever an item of the account dialog is clicked, whichever item
 * it is. The screen is started from the hosting course list fragment, so its result returns there.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class AccountDialogClickListener implements DialogInterface.OnClickListener {
    final CourseListFragment host;

    AccountDialogClickListener(CourseListFragment fragment) {
        host = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        //Open the login screen
        Intent log = new Intent(host.getContext(), UserAccountActivity.class);
        Bundle b = new Bundle();
        b.putString("action", "default");
        log.putExtras(b);
        // Request code 53 identifies this launch when the result reaches the fragment's
        // onActivityResult.
        host.startActivityForResult(log, 53);
    }
}
