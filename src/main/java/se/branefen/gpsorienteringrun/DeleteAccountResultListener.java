package se.branefen.gpsorienteringrun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion handler for the reauthentication started by DeleteAccountClickListener and then for
 * the server-side deletion it starts.
 */
class DeleteAccountResultListener implements OnCompleteListener<Void> {
    final DeleteAccountClickListener clickListener;
    boolean reauthenticated;

    DeleteAccountResultListener(DeleteAccountClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful() && !reauthenticated) {
            reauthenticated = true;
            clickListener.activity.auth.getCurrentUser().delete().addOnCompleteListener(this);
        } else if (task.isSuccessful()) {

            // Local username and email are cleared only after clearLocalFiles. commit writes them
            // synchronously before the screen finishes.
            SynchronizeDeviceActivity.clearLocalFiles(clickListener.activity);

            // Clear username and email from settings
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(clickListener.activity.getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("username", "");
            editor.putString("user_email", "");
            editor.commit();

            clickListener.activity.finish();
        } else {
            // On this branch the screen stays open after the toast so the user can retry.
            if (clickListener.activity.progressDialog != null) clickListener.activity.progressDialog.dismiss();
            Toast.makeText(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
        }
    }
}
