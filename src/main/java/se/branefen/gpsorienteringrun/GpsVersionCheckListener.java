/*
 * Reacts to the server version node. It stores the version, and the maintenance flag when present,
 * in NetworkUtils, then either blocks with an update dialog or opens the start screen. A failed
 * read also opens the start screen.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class GpsVersionCheckListener implements ValueEventListener {
    final GpsOrienteringMain main;
    GpsVersionCheckListener(GpsOrienteringMain main) {
        this.main = main;
    }
    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // get and parse server version info
        int serverVersion = Integer.parseInt(snapshot.child("server_version").getValue().toString());
        Boolean isServerInMaintenance = (Boolean)snapshot.child("server_maintenance").getValue();

        // store server version in network utils
        NetworkUtils.setServerVersion(serverVersion);
        if (isServerInMaintenance != null) {
            NetworkUtils.setMaintenance(isServerInMaintenance.booleanValue());
        }
        // Any version above 4 shows a non-cancelable dialog whose only exits are the update and
        // quit listeners of main. A version of 4 or lower goes straight on.
        if (serverVersion > 4) {
            new AlertDialog.Builder(main)
                    .setTitle(R.string.update_available)
                    .setMessage(main.getString(R.string.update_required))
                    .setPositiveButton(R.string.update, main.updateListener)
                    .setNegativeButton(R.string.quit, main.fatalErrorListener)
                    .setCancelable(false)
                    .show();
        } else {
            main.openStartScreen();
        }

    }
    @Override
    public void onCancelled(DatabaseError error) {
        error.getMessage();
        main.openStartScreen();
    }
}
