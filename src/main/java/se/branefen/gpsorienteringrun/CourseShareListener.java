/*
 * Shares a course's name, code and extra info. The text is first copied to the clipboard and then
 * sent through an ACTION_SEND chooser. It goes alone as plain text, or with a PNG QR code of the
 * course web link when qrEnabled is set.
 */
package se.branefen.gpsorienteringrun;
import com.google.zxing.WriterException;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class CourseShareListener implements DialogInterface.OnClickListener {

    final CourseActivity activity;

    CourseShareListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String CODE_WEB_URL = "https://share.example/?coursecode=";
        // The resulting text reads "<course>: <route name>, <code>: <course id> <extraInfo>", with
        // both labels taken from string resources.
        String shareCourseText = activity.getString( R.string.course ) + ": " + activity.course.getRouteName( ) +
                ", " + activity.getString( R.string.code ) + ": " + activity.course.getCourseId( ) + " " + activity.extraInfo;
        // Put course details in clipboard
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText(activity.getString( R.string.share_course_code ), shareCourseText );
        clipboard.setPrimaryClip(clip);
        Intent sendIntent = new Intent( );
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.putExtra( Intent.EXTRA_TEXT, shareCourseText  );
        if( activity.qrEnabled ) {
            try {
                // The QR code encodes the web link with activity.courseId appended, and
                // CourseActivity.saveBitmap writes the bitmap to a file.
                Bitmap codeQrBitmap = new QrCodeBitmapFactory( ).createQrBitmap( activity, CODE_WEB_URL + activity.courseId );
                File temporaryFile = CourseActivity.saveBitmap( activity, codeQrBitmap );
                // The authority must match a FileProvider declared as the package name plus
                // ".provider", or getUriForFile throws.
                String fullProviderName = activity.getApplicationContext().getPackageName() + ".provider";
                Uri privateFile = FileProvider.getUriForFile( activity, fullProviderName, temporaryFile );
                sendIntent.putExtra( Intent.EXTRA_STREAM, privateFile );
                sendIntent.setType( "image/png" );
                // This flag lets the receiving app read the content URI it is handed.
                sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                activity.startActivity( Intent.createChooser( sendIntent, activity.getResources().getText( R.string.share_course_code ) + " " + activity.course.getCourseId( ) ) );
            } catch( WriterException exception ) {
                exception.printStackTrace();
            }
        } else {
            sendIntent.setType( "text/plain" );
            activity.startActivity( Intent.createChooser( sendIntent, activity.getResources().getText( R.string.share_course_code ) ) );
        }
    }

}
