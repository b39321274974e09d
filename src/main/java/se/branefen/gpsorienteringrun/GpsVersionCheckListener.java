package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;

import b.b.b.p.c;
import b.b.b.p.d;
import b.b.b.p.w;

class GpsVersionCheckListener implements w {
    final GpsOrienteringMain main;
    GpsVersionCheckListener(GpsOrienteringMain main) {
        this.main = main;
    }
    @Override
    public void a(c snapshot) {
        // get and parse server version info
        int serverVersion = Integer.parseInt(snapshot.a("server_version").e().toString());
        Boolean isServerInMaintenance = (Boolean)snapshot.a("server_maintenance").e();

        // store server version in network utils
        NetworkUtils.setServerVersion(serverVersion);
        if (isServerInMaintenance != null) {
            NetworkUtils.setMaintenance(isServerInMaintenance.booleanValue());
        }
        if (serverVersion > 4) {
            new AlertDialog.Builder(main)
                    .setTitle(R.string.update_available)
                    .setMessage(main.getString(R.string.update_required))
                    .setPositiveButton(R.string.update, main.exitListener)
                    .setNegativeButton(R.string.quit, main.fatalErrorListener)
                    .setCancelable(false)
                    .show();
        } else {
            main.openStartScreen();
        }

    }
    @Override
    public void a(d error) {
        error.b();
        main.openStartScreen();
    }
}
