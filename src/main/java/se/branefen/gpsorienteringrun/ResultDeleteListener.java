/*
 * Deletes a result after confirmation, either on the server through FileDeleteOnServerActivity or
 * locally through SharedFilesStore and deleteResult, and then sets result 219.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

class ResultDeleteListener implements DialogInterface.OnClickListener {

    final ResultTableActivity activity;

    ResultDeleteListener( ResultTableActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When server deletion is wanted but the server is unreachable, the activity closes
        // without setting 219 or deleting anything.
        if( activity.deleteFromServer && !NetworkUtils.isServerAvailable( ) ) {
            Toast.makeText( activity.getApplicationContext(), activity.getString( R.string.failed_to_connect_to_server ), Toast.LENGTH_SHORT ).show( );
            activity.finish( );
            return;
        }
        if( activity.deleteFromServer ) {
            Intent deleteOnServerIntent = new Intent( activity, FileDeleteOnServerActivity.class );
            Bundle parameters = new Bundle( );
            // It sends item type 12 with the course id as subfolder and no extra prompt; the
            // outcome returns with request code 50.
            parameters.putBoolean( "private", false );
            parameters.putInt( "itemtype", 12 );
            parameters.putString( "idcode", activity.idCode );
            parameters.putString( "subfolder", activity.courseId );
            parameters.putBoolean( "prompt_user", false );
            deleteOnServerIntent.putExtras( parameters );
            activity.startActivityForResult( deleteOnServerIntent, 50 );
        } else {
            SharedFilesStore sharedFiles = new SharedFilesStore( activity.getApplicationContext() );
            sharedFiles.removeFile( 12, false, activity.idCode);
            sharedFiles.save( activity.getApplicationContext() );
            activity.deleteResult( );
        }
        // This is set for both branches, because the unreachable-server path has already returned.
        activity.setResult( 219 );
    }

}
