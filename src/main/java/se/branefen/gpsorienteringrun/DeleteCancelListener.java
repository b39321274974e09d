package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.widget.Toast;

class DeleteCancelListener implements DialogInterface.OnCancelListener {

    final FileDeleteOnServerActivity a_;

    DeleteCancelListener(FileDeleteOnServerActivity a) { a_ = a; }

    @Override
    public void onCancel(DialogInterface dialog) {
        Toast.makeText(a_.getApplicationContext(), a_.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
        a_.finish();
    }
}
