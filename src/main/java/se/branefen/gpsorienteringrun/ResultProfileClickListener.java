/*
 * Opens ResultProfileActivity for the shown result and passes its file, total time and full title
 * as the extras resultfile, totaltime and resulttitle. It is started for a result with request
 * code 11.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class ResultProfileClickListener implements View.OnClickListener {

    final ResultTableActivity activity;

    ResultProfileClickListener(ResultTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent profileIntent = new Intent(activity, ResultProfileActivity.class);
        Bundle parameters = new Bundle( );
        parameters.putString( "resultfile", activity.resultFile );
        parameters.putLong( "totaltime", activity.totalTime );
        parameters.putString( "resulttitle", activity.fullTitle );
        profileIntent.putExtras( parameters );
        activity.startActivityForResult(profileIntent, 11);
    }

}
