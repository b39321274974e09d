/*
 * Deletes a course after the user confirms. When SharedFilesStore knows the course id, it first
 * needs a reachable server and a logged-in user, and it clears the course from the user's
 * downloaded_courses in the Realtime Database. It then drops both shared-file entries and the
 * local GPX file, sets result 219 and finishes CourseActivity. The early returns for an
 * unreachable server or a logged-out user leave every local file in place.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import app.scanner.util.RaceUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;

class CourseDeleteListener implements DialogInterface.OnClickListener {

    final CourseActivity activity;

    CourseDeleteListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Decide if delete course on server as well
        boolean isPrivate = false;
        boolean isPublic = false;
        SharedFilesStore sharedFiles = new SharedFilesStore( activity );
        // isKnownAny is checked first, so isCourseKnown is asked only when it is false; both flags
        // lead to the same server step.
        if( sharedFiles.isKnownAny( activity.course.getCourseId() ) )
            isPrivate = true;
        else {
            if( sharedFiles.isCourseKnown( activity.course.getCourseId() ) )
                isPublic = true;
        }
        if( ( isPrivate || isPublic ) && !NetworkUtils.isServerAvailable( ) ) {
            Toast.makeText( activity.getApplicationContext( ), activity.getString( R.string.failed_to_connect_to_server ), Toast.LENGTH_SHORT ).show( );
            activity.finish( );
            return;
        }
        if( isPrivate || isPublic ) {
            // A status of 0 is handled as logged out: the dialog offers activity.loginListener,
            // and nothing is deleted.
            if( RaceUtils.getUserStatus( ) == 0 ) {
                new AlertDialog.Builder( activity )
                        .setTitle( R.string.user_not_logged_in )
                        .setMessage( R.string.user_need_to_be_logged_in )
                        .setPositiveButton( R.string.login, activity.loginListener )
                        .setNegativeButton( R.string.cancel, null )
                        .show( );
                return;
            }
            FirebaseAuth auth = FirebaseAuth.getInstance( );
            FirebaseUser user = auth.getCurrentUser();

            FirebaseDatabase.getInstance( "https://realtime-db.example/" ).getReference().child( "users" )
                    .child( user.getUid( ) ).child( "resources" ).child( "downloaded_courses" ).child( activity.courseId ).setValue(null);
        }
        // Type 8 is removed with both flag values, so neither variant of the entry remains when
        // the store is saved.
        sharedFiles.removeFile( 8, true, activity.courseId );
        sharedFiles.removeFile( 8, false, activity.courseId );
        sharedFiles.save( activity );
        // The local GPX path lies under getFilesDir, with its name built by RaceUtils.gpxFileName
        // from the route name and course id.
        String filePath = "/gpsorienteering/courses/" + RaceUtils.gpxFileName( activity.course.getRouteName(), activity.courseId );
        File dir = activity.getFilesDir();
        File file = new File( dir, filePath );
        file.delete( );
        activity.setResult( 219 );
        activity.finish( );
    }

}
