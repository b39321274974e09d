package se.branefen.gpsorienteringrun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class RaceEventReceiver extends BroadcastReceiver {
    final RaceActivity activity;

    RaceEventReceiver(RaceActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (activity.dialog != null)
            activity.dialog.dismiss();

        Bundle extras = intent.getExtras();
        String event = extras.getString("event");

        // Check what happened from the extras in the event
        if (event.equals("NEXT_CONTROL_POINT")) {
            // Update the status field
            activity.refreshStatus();
        } else if (event.equals("RACE_CANCELED")) {
            // The race was canceled, exit the activity
            activity.exitRace();
        } else if (event.equals("RACE_PAUSED")) {
            // The race was paused, exit the activity
            activity.exitRace();
        } else if (event.equals("RACE_OK")) {
            // The race was completed, exit the activity
            activity.exitRace();
        } else if (event.equals("GPS_LOST")) {
            activity.updateGpsStatus(0);
        }
    }
}
