/*
 * Checks the download code typed by the user and starts the download only when the code is exactly
 * eight characters long.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.Toast;

class EnterCodeClickListener implements View.OnClickListener {
    final FileDownloadActivity activity;

    EnterCodeClickListener(FileDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean error = false;

        // The raw text is stored on the activity even when it is invalid. It is not trimmed, so
        // spaces count toward the length, and "ABC 1234" passes.
        activity.code = activity.codeInput.getText().toString();

        if(activity.code.length() != 8) {
            error = true;
            Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.enter_code_8_char), Toast.LENGTH_SHORT);
            toast.show();
        }

        if(!error) {
            activity.startDownload();
        }
    }
}
