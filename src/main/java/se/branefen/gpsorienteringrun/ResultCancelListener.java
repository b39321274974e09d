/*
 * Closes ResultTableActivity when the dialog button is pressed, without touching any data or the
 * activity result.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class ResultCancelListener implements DialogInterface.OnClickListener {

    final ResultTableActivity activity;

    ResultCancelListener( ResultTableActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish( );
    }
}
